package com.drarenor.app;

import com.drarenor.app.json.gson.DWGsonProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import standin.StandInServer;

/**
 * Starts the program on a free port against the test database, with the stand-in server of
 * stubs/ in-process on another free port, and calls it over HTTP.
 */
@SpringBootTest(classes = DWApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties =
        "spring.datasource.url=${DWSYS_TEST_DB_URL:jdbc:mariadb://127.0.0.1:3306/dwsys_test?createDatabaseIfNotExist=true}")
public abstract class DWTestBase {

    protected static final StandInServer STAND_IN;

    static {
        try {
            STAND_IN = new StandInServer(0, Path.of(System.getProperty("basedir", "."), "stubs", "standin-data.json"));
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped;
            // every class extending this one then fails to load.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("iamUrl", "http://127.0.0.1:" + STAND_IN.getPort());
        System.setProperty("cacUrl", "http://127.0.0.1:" + STAND_IN.getPort());
        // frUrl lists two report servers separated by a comma. OutsideServersTest relies on both
        // being listed and on report/a coming before report/b.
        System.setProperty("frUrl", "http://127.0.0.1:" + STAND_IN.getPort() + "/report/a,http://127.0.0.1:" + STAND_IN.getPort() + "/report/b");
    }

    @LocalServerPort
    protected int port;

    /** POST /restful/service/DWSys/{service}/{method} with the body; the token header where given. */
    protected HttpResponse<String> call(String service, String method, String token, String body) throws Exception {
        return send("POST", "/restful/service/DWSys/" + service + "/" + method, token, body);
    }

    protected HttpResponse<String> send(String verb, String path, String token, String body) throws Exception {
        // Content-Type is always JSON, even on a GET; a null body sends no body at all.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(verb, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("token", token);
        }
        // The status is not checked here, so 4xx answers come back to the tests, which assert
        // them.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Signs in at the IAM stand-in and gives the token. */
    protected static String signIn(String userId, String password) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + STAND_IN.getPort() + "/api/iam/v2/identity/login"))
                .POST(HttpRequest.BodyPublishers.ofString(DWGsonProvider.getGson().toJson(Map.of("userId", userId, "password", password))))
                .build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return (String) DWGsonProvider.getGson().fromJson(body, Map.class).get("token");
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> json(HttpResponse<String> response) {
        // Gson reads every JSON number into a Map as a Double, which is why expected strings in
        // the tests show ids such as sid=3001.0.
        return DWGsonProvider.getGson().fromJson(response.body(), Map.class);
    }
}
