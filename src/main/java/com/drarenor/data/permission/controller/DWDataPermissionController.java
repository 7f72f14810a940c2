/*
 * Serves the data permission schemas and values of the IDWDataPermissionMetadataProvider bean as
 * JSON strings. Both routes go through answer, which fills the service context from the current
 * request and the parameters' JSON, runs the provider call, and clears the context afterwards
 * whether or not the call fails. A failed call is logged with the request URI and answered with
 * HTTP 500 and a body of success false and the exception's message.
 */
package com.drarenor.data.permission.controller;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.restful.DWServiceDispatcher;
import com.drarenor.data.permission.DWRowPermissionElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The data permission routes that DWDataPermissionAutoConfiguration binds: the schemas and the
 * values (schema name to its row permission element) of the metadata provider, with the service
 * context filled from the request as the service dispatcher does.
 */
public class DWDataPermissionController {

    private static final Log log = LogFactory.getLog(DWDataPermissionController.class);

    /**
     * The Gson type for the values answer, a map from schema name to row permission element, used
     * both to read and to write it.
     */
    private static final Type VALUES_TYPE = new TypeToken<Map<String, DWRowPermissionElement>>() { }.getType();

    public ResponseEntity<String> getSchemas(DWDataPermissionSchemasParameters parameters) {
        return answer(parameters, () -> metadataProvider().getSchema(parameters));
    }

    public ResponseEntity<String> getValues(@RequestBody(required = false) DWDataPermissionValuesParameters parameters) {
        // A missing body becomes empty parameters, so the provider still gets a non-null object,
        // with no application set.
        DWDataPermissionValuesParameters given = parameters == null ? new DWDataPermissionValuesParameters() : parameters;
        return answer(given, () -> {
            // The provider's JSON is parsed into typed elements and written back with the same
            // type, so the answer holds what DWRowPermissionElement maps rather than the
            // provider's raw text.
            Map<String, DWRowPermissionElement> values = DWGsonProvider.getGson().fromJson(metadataProvider().getValues(given), VALUES_TYPE);
            return DWGsonProvider.getGson().toJson(values, VALUES_TYPE);
        });
    }

    private static IDWDataPermissionMetadataProvider metadataProvider() {
        // The bean is looked up from the Spring context on each call, not held in a field.
        return SpringContextUtils.getContext().getBean(IDWDataPermissionMetadataProvider.class);
    }

    private static ResponseEntity<String> answer(Object parameters, Callable<String> work) {
        // Taken before the try, so a call with no bound request fails before the context is filled
        // and is not turned into the 500 answer.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        try {
            DWServiceDispatcher.fillContext(request, DWGsonProvider.getGson().toJson(parameters));
            return ResponseEntity.ok(work.call());
        } catch (Exception e) {
            log.error("data permission call failed: " + request.getRequestURI(), e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            // In finally, so the context filled for this call does not outlive it on success or
            // failure.
            DWServiceContext.clear();
        }
    }

    private static ResponseEntity<String> error(HttpStatus status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return ResponseEntity.status(status).body(answer.toString());
    }
}
