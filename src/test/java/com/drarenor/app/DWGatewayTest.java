/*
 * Drives the gateway over real HTTP against the test server on the base class's port: data
 * permission routes, the cross-origin preflight, the API permission check and the module info
 * helper. Data permission rules and schemas come from temporary JSON files whose paths are put
 * into system properties before each request, so the answer follows whatever is set at the time of
 * the call. The static block registers a service of these tests under module Test, giving the
 * permission annotations real methods to act on. After every test, clearSettings removes the
 * settings listed in SETTINGS.
 */
package com.drarenor.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWFile;
import com.drarenor.app.service.DWService;
import com.drarenor.gateway.service.permission.metadata.DWAPIPermission;
import com.drarenor.gateway.service.permission.metadata.DWDeductCountMode;
import com.obnenia.component.service.permission.api.ServicePermissionRequestContextProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Data permission routes, cross-origin answers, API permission and the request helper. */
class DWGatewayTest extends DWTestBase {

    /** A service of these tests only (module Test): the marks the API permission acts on. */
    public interface IPermissionTestService extends DWService {
        /**
         * No mode is given, so deduction follows the configured apiDeductCountMode: with
         * authorization on, the call answers 403 until that setting is MANUAL.
         */
        @DWAPIPermission
        Object marked() throws Exception;

        /**
         * MANUAL leaves counting to the service, so this method runs even with authorization on.
         */
        @DWAPIPermission(autoDeductMode = DWDeductCountMode.MANUAL)
        Object manual() throws Exception;

        /** The method and secret key the permission provider sees during the call. */
        Object unmarked() throws Exception;

        /**
         * Shows in moduleInfos with its parameter names as "upload(name, file)$".
         */
        Object upload(String name, DWFile file) throws Exception;
    }

    /**
     * Each method returns a fixed string, which comes back JSON-quoted, so an answer such as
     * "\"marked ran\"" proves the call reached the service.
     */
    public static class PermissionTestService implements IPermissionTestService {
        public Object marked() {
            return "marked ran";
        }

        public Object manual() {
            return "manual ran";
        }

        public Object unmarked() {
            // Reads the provider bean by name, then reports the method resolved from the current
            // servlet request and the secret key header, giving "unmarked key-42" in
            // apiPermission.
            ServicePermissionRequestContextProvider provider = (ServicePermissionRequestContextProvider) SpringContextUtils.getBean(ServicePermissionRequestContextProvider.BEAN_NAME);
            return provider.getRequestMethod(((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest()).getName()
                    + " " + provider.getAuthSecretKey();
        }

        public Object upload(String name, DWFile file) {
            return name;
        }
    }

    static {
        // Registered in static init so it exists before any request reaches
        // /restful/service/Test/IPermissionTestService/.
        DWContainerContext.getInstance().register("Test", new PermissionTestService(), PermissionTestService.class);
    }

    /**
     * The settings tests here set; cleared after each test so one test's files or modes never
     * reach the next.
     */
    private static final String[] SETTINGS = { "apiAuthorizationEnabled", "apiDeductCountMode", "dataPermission.schemasFile",
            "dataPermission.valuesFile", "dataPermission.multipleApp", "dataPermission.appA.valuesFile" };

    @AfterEach
    void clearSettings() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    /**
     * Headers come as alternating name, value pairs; a null body sends no body, and headers are
     * passed to the builder only when some are given.
     */
    private HttpResponse<String> request(String verb, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(verb, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send((headers.length > 0 ? request.headers(headers) : request).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Writes the JSON to a temp file removed at JVM exit and returns its path for a setting.
     */
    private static String file(String json) throws Exception {
        Path file = Files.createTempFile("dp", ".json");
        Files.writeString(file, json);
        file.toFile().deleteOnExit();
        return file.toString();
    }

    @Test
    void dataPermissionRoutes() throws Exception {
        String token = signIn("alice", "alice-pw");
        String schemas = "{\"order\":{\"fields\":{\"dept\":\"string\",\"amount\":\"number\"}}}";
        System.setProperty("dataPermission.schemasFile", file(schemas));
        // The second element is a nested group with lower-case "or"; the answer below shows the
        // top level gains logic "AND" and every logic word is upper-cased.
        System.setProperty("dataPermission.valuesFile", file("{\"order\":{\"elements\":[{\"field\":\"dept\",\"operator\":\"in\",\"value\":[\"a\",\"b\"]},"
                + "{\"logic\":\"or\",\"elements\":[{\"field\":\"amount\",\"operator\":\"<\",\"value\":500}]}]}}"));
        System.setProperty("dataPermission.appA.valuesFile", file("{\"po\":{\"field\":\"vendor\",\"operator\":\"=\",\"value\":\"v1\"}}"));

        assertEquals(schemas, request("GET", "/api/permission/data/schemas", null, "token", token).body());
        HttpResponse<String> values = request("POST", "/api/permission/data/values", "{}", "token", token, "Content-Type", "application/json");
        assertEquals("{\"order\":{\"logic\":\"AND\",\"elements\":[{\"field\":\"dept\",\"operator\":\"in\",\"value\":[\"a\",\"b\"]},"
                + "{\"logic\":\"OR\",\"elements\":[{\"field\":\"amount\",\"operator\":\"<\",\"value\":500}]}]}}", values.body());
        // The values route answers only POST; GET gives 405.
        assertEquals(405, request("GET", "/api/permission/data/values", null, "token", token).statusCode());

        // Multi-app: the named application's files (one that names none: none); else the application is not read.
        String appA = "{\"application\":\"appA\"}";
        // Without dataPermission.multipleApp the application field is ignored, so appA still gets
        // the default "order" rules.
        assertTrue(request("POST", "/api/permission/data/values", appA, "token", token, "Content-Type", "application/json").body().contains("\"order\""));
        System.setProperty("dataPermission.multipleApp", "true");
        assertEquals("{\"po\":{\"field\":\"vendor\",\"operator\":\"=\",\"value\":\"v1\"}}",
                request("POST", "/api/permission/data/values", appA, "token", token, "Content-Type", "application/json").body());
        // No schemas file is set for appA, so its schemas answer is "{}".
        assertEquals("{}", request("GET", "/api/permission/data/schemas?application=appA", null, "token", token).body());

        // The preflight answers 200 and echoes the requesting origin in
        // Access-Control-Allow-Origin.
        HttpResponse<String> preflight = request("OPTIONS", "/api/permission/data/values", null, "Origin", "http://console.example.com",
                "Access-Control-Request-Method", "POST", "Access-Control-Request-Headers", "token");
        assertEquals(200, preflight.statusCode());
        assertEquals("http://console.example.com", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    @Test
    void badRowPermissionValuesFail() throws Exception {
        // An element with no field fails the whole answer with 500 and a message naming field and
        // operator.
        System.setProperty("dataPermission.valuesFile", file("{\"order\":{\"operator\":\"=\",\"value\":1}}"));
        HttpResponse<String> answer = request("POST", "/api/permission/data/values", null, "token", signIn("bob", "bob-pw"));
        assertEquals(500, answer.statusCode());
        assertTrue(answer.body().contains("needs field and operator"), answer.body());
        // A logic word other than AND or OR is refused the same way.
        System.setProperty("dataPermission.valuesFile", file("{\"order\":{\"logic\":\"XOR\",\"elements\":[]}}"));
        assertTrue(request("POST", "/api/permission/data/values", null, "token", signIn("bob", "bob-pw")).body().contains("AND or OR"));
    }

    @Test
    void apiPermission() throws Exception {
        String token = signIn("alice", "alice-pw");
        String[] headers = { "token", token, "Content-Type", "application/json", "digi-middleware-auth-secret-key", "key-42" };
        String path = "/restful/service/Test/IPermissionTestService/";
        // Authorization is still off, so the marked method runs.
        assertEquals("\"marked ran\"", request("POST", path + "marked", "{}", headers).body());

        System.setProperty("apiAuthorizationEnabled", "true");
        // Points cacUrl at the local server in STAND_IN, whose answer leaves the one call
        // undeductable.
        System.setProperty("cacUrl", "http://127.0.0.1:" + STAND_IN.getPort());
        HttpResponse<String> refused = request("POST", path + "marked", "{}", headers);
        assertEquals(403, refused.statusCode());
        // The message carries the call count (1) and the key from the
        // digi-middleware-auth-secret-key header.
        assertTrue(refused.body().contains("1 call(s) cannot be deducted for secret key key-42"), refused.body());
        // Unmarked methods skip the check.
        assertEquals("\"unmarked key-42\"", request("POST", path + "unmarked", "{}", headers).body());
        assertEquals("\"manual ran\"", request("POST", path + "manual", "{}", headers).body());

        // CONFIG stands for the configured mode: MANUAL leaves counting to the service.
        System.setProperty("apiDeductCountMode", "MANUAL");
        assertEquals("\"marked ran\"", request("POST", path + "marked", "{}", headers).body());
        System.clearProperty("apiDeductCountMode");
        // Sign-in comes first: no token answers 401, not 403.
        assertEquals(401, request("POST", path + "marked", "{}").statusCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    void moduleInfos() throws Exception {
        // getModuleInfos wraps the module list in data beside infos.servicePath; getModuleInfos2
        // must return that same list bare.
        Map<String, Object> result = json(request("POST", "/restful/service/RequestHelper/IModuleInfoService/getModuleInfos", null));
        assertEquals("restful/service", ((Map<String, Object>) result.get("infos")).get("servicePath"));
        List<Map<String, Object>> modules = (List<Map<String, Object>>) result.get("data");
        assertEquals(modules, DWGsonProvider.getGson().fromJson(request("POST", "/restful/service/RequestHelper/IModuleInfoService/getModuleInfos2", null).body(), List.class));
        // Keys are "module/service", values the methods' display names in answer order.
        Map<String, List<String>> names = new HashMap<>();
        for (Map<String, Object> module : modules) {
            for (Map<String, Object> service : (List<Map<String, Object>>) module.get("serviceList")) {
                names.put(module.get("name") + "/" + service.get("name"), ((List<Map<String, Object>>) service.get("methodList")).stream()
                        .map(method -> (String) method.get("displayName")).toList());
            }
        }
        assertEquals(List.of("get(name)", "get()", "GET()"), names.get("DWSys/IHealthCheckingService"));
        assertEquals(List.of("getModuleInfos()", "getModuleInfos2()"), names.get("RequestHelper/IModuleInfoService"));
        // The test module's names are alphabetical and end in "$", unlike the built-in ones above.
        assertEquals(List.of("manual()$", "marked()$", "unmarked()$", "upload(name, file)$"), names.get("Test/IPermissionTestService"));
    }
}
