/*
 * Routes HTTP calls to container services. dispatch gathers the parameters, query first and then
 * the body's fields, and looks up the method. It fills the thread's service context through IAM,
 * enforces sign-in and then the API permission, and runs the method under the operation log. Every
 * answer is JSON. Failures map to 400, 401, 403 or 500 with {"success":false,"message":...}, and
 * the service context is cleared after each call.
 */
package com.drarenor.app.service.restful;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWOperationLog;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.service.permission.metadata.DWAPIPermission;
import com.drarenor.gateway.service.permission.metadata.DWDeductCountMode;
import com.drarenor.gateway.service.permission.util.DWAPIPermissionUtil;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMService;
import com.drarenor.iam.ServiceModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.obnenia.component.service.permission.api.ServicePermissionRequestContextProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Answers service calls over HTTP: POST /restful/service/{module}/{service}/{method} with the
 * parameters as a JSON object by name, and /restful/standard/{module}/{service} for the method
 * named after the verb, with the parameters from the query string and the JSON body.
 */
@RestController
public class DWServiceDispatcher {

    private static final Log log = LogFactory.getLog(DWServiceDispatcher.class);

    /** Thrown where a call needs sign-in and has none; answers 401. */
    static class DWUnauthorizedException extends Exception {
        DWUnauthorizedException(String message) {
            super(message);
        }
    }

    /** Thrown where the API permission (CAC) refuses the call; answers 403. */
    static class DWForbiddenException extends Exception {
        DWForbiddenException(String message) {
            super(message);
        }
    }

    @Autowired
    private DWAPIPermissionUtil apiPermissionUtil;

    /**
     * Resolves the Java method a request targets; checkAPIPermission reads it from here.
     */
    @Autowired
    @Qualifier(ServicePermissionRequestContextProvider.BEAN_NAME)
    private ServicePermissionRequestContextProvider permissionContextProvider;

    @RequestMapping(path = "/restful/service/{module}/{service}/{method}", method = RequestMethod.POST)
    public ResponseEntity<String> service(@PathVariable String module, @PathVariable String service,
            @PathVariable String method, HttpServletRequest request) {
        return dispatch(module, service, method, request);
    }

    @RequestMapping(path = "/restful/standard/{module}/{service}",
            method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE })
    public ResponseEntity<String> standard(@PathVariable String module, @PathVariable String service,
            HttpServletRequest request) {
        // The verb becomes the method name in lower case, e.g. DELETE calls "delete".
        return dispatch(module, service, request.getMethod().toLowerCase(), request);
    }

    private ResponseEntity<String> dispatch(String module, String service, String methodName, HttpServletRequest request) {
        try {
            // The body is read once here and used twice: for the parameters and, as text, in the
            // service context.
            String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, JsonElement> parameters = new LinkedHashMap<>();
            String query = request.getQueryString();
            // The query is split by hand on & and on the first =, e.g. "a=5&b" gives a the JSON
            // number 5 and b the empty string.
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        parseQueryValue(nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : ""));
            }
            // Body fields go in after the query's, so a body field overrides a query parameter of
            // the same name.
            if (!body.isBlank()) {
                JsonElement json = JsonParser.parseString(body);
                if (!json.isJsonObject()) {
                    // An array or primitive body is refused with 400 through DWArgumentException.
                    throw new DWArgumentException("body", "the body is not a JSON object");
                }
                json.getAsJsonObject().entrySet().forEach(entry -> parameters.put(entry.getKey(), entry.getValue()));
            }
            DWContainerContext container = DWContainerContext.getInstance();
            // The parameter names go into the lookup together with module, service and method
            // name.
            DWMethod method = container.getMethod(module, service, methodName, parameters.keySet());
            // Stored on the request and read back below for the operation log.
            request.setAttribute("targetAPI", new DWTargetAPI(module, service, method));
            // IAM is asked about the token only after the method has been found.
            boolean signedIn = fillContext(request, body);
            // A caller who is not signed in passes only where the method allows anonymous calls;
            // otherwise the answer is 401.
            if (!signedIn && !method.allowAnonymous()) {
                throw new DWUnauthorizedException("sign-in is required: the token is missing or not valid");
            }
            // Checked after sign-in, so a caller who is not signed in gets 401 and deducts
            // nothing.
            checkAPIPermission(request);
            Object result = DWOperationLog.logged((DWTargetAPI) request.getAttribute("targetAPI"),
                    () -> container.invoke(container.getService(module, service), method, parameters));
            // The result is written with the program's Gson and answered with 200.
            return answer(HttpStatus.OK, DWGsonProvider.getGson().toJson(result));
        } catch (JsonParseException | DWArgumentException | DWBusinessException e) {
            // JsonIOException is a subclass of JsonParseException, so it gets 500, while other
            // parse, argument and business errors get 400.
            return error(e instanceof JsonIOException ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.BAD_REQUEST, e);
        } catch (DWUnauthorizedException e) {
            return error(HttpStatus.UNAUTHORIZED, e);
        } catch (DWForbiddenException e) {
            return error(HttpStatus.FORBIDDEN, e);
        } catch (Exception e) {
            // Only this branch logs, and it logs with the full call path.
            log.error("service call failed: " + module + "/" + service + "/" + methodName, e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        } finally {
            // Runs on every path, so the request thread keeps no headers, token or profile.
            DWServiceContext.clear();
        }
    }

    /**
     * Where the called method needs an API permission, deducts one call at CAC before it runs
     * (unless its mode leaves counting to the service); a refusal answers 403.
     */
    private void checkAPIPermission(HttpServletRequest request) throws DWForbiddenException {
        // May be null; the null check below covers that.
        Method method = permissionContextProvider.getRequestMethod(request);
        if (!apiPermissionUtil.shouldCheckPermission(method)) {
            return;
        }
        DWAPIPermission metadata = method == null ? null : method.getAnnotation(DWAPIPermission.class);
        // One call is deducted unless the method carries the annotation with mode MANUAL; a method
        // without the annotation is counted as well.
        if (metadata == null || apiPermissionUtil.getDeductCountMode(metadata) != DWDeductCountMode.MANUAL) {
            try {
                // Deducted before the method runs, and nothing here gives the count back when the
                // call then fails.
                apiPermissionUtil.deductAuthorizationCount(1);
            } catch (Exception e) {
                // Any failure of the deduction becomes 403 carrying its message.
                throw new DWForbiddenException("the API permission is refused: " + e.getMessage());
            }
        }
    }

    /**
     * Fills the thread's service context from the request: headers by lower-case name, the body,
     * the token and, where IAM accepts the token, its profile. Tells whether the caller is signed
     * in.
     */
    public static boolean fillContext(HttpServletRequest request, String body) throws Exception {
        DWServiceContext context = DWServiceContext.getContext();
        Map<String, Object> headers = new HashMap<>();
        // Names are lower-cased, so names that differ only in case collapse into one entry, the
        // last one read; getHeader gives the first value only.
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name.toLowerCase(), request.getHeader(name));
        }
        context.setRequestHeader(headers);
        context.setRequestBody(body);
        String token = request.getHeader("token");
        // Without a token the caller is not signed in and IAM is not called, but the headers and
        // body are already set.
        if (token == null || token.isBlank()) {
            return false;
        }
        // Stored before IAM checks it, so a rejected token still stays in the context.
        context.setToken(token);
        ServiceModel serviceModel = new ServiceModel();
        serviceModel.setInvokeURL(DWApplicationConfigUtils.getProperty("iamUrlTokenAnalyze"));
        serviceModel.setRequestMethod(DWRequestMethod.POST);
        serviceModel.setToken(token);
        HttpResponseModel response = IAMService.invoke(serviceModel);
        // Any status other than 200 means not signed in, and the profile keeps its prior value.
        if (response.getHttpStatusCode() != 200) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> profile = DWGsonProvider.getGson().fromJson(response.getResponseBody(), Map.class);
        for (String key : new String[] { "tenantSid", "userSid" }) {
            // Whatever Number type the JSON reader gives, both ids become Long, e.g. a Double
            // 123.0 becomes 123L.
            if (profile.get(key) instanceof Number number) {
                profile.put(key, number.longValue());
            }
        }
        context.setProfile(profile);
        return true;
    }

    /** A query value is JSON where it parses as such, else the text itself. */
    private static JsonElement parseQueryValue(String value) {
        try {
            // An empty value stays an empty string and is not handed to the parser.
            return value.isEmpty() ? new JsonPrimitive(value) : JsonParser.parseString(value);
        } catch (JsonParseException e) {
            // Text that is not JSON stays text, e.g. {x stays the string {x.
            return new JsonPrimitive(value);
        }
    }

    private static ResponseEntity<String> error(HttpStatus status, Exception e) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", e.getMessage());
        return answer(status, answer.toString());
    }

    /**
     * Every answer, success or error, is sent with the JSON content type.
     */
    private static ResponseEntity<String> answer(HttpStatus status, String json) {
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(json);
    }
}
