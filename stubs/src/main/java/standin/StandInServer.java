/*
 * Stand-in for the outside servers that cannot be had here (IAM, CAC, DMC and the report server):
 * one small HTTP server on the JDK's HttpServer that answers from its own data file
 * (stubs/standin-data.json). Tokens it hands out live in memory until it stops.
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.StandInServer [-Dexec.args="PORT DATAFILE"]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    /** One route's work: the call in, the status and the body (JSON of the object) out. */
    interface Route {
        Answer handle(Call call) throws Exception;
    }

    record Answer(int status, Object body) {
    }

    /** A call: its query and JSON body as maps, and the signed-in user of its "token" header. */
    record Call(Map<String, String> path, Map<String, String> query, Map<String, Object> body, Map<String, Object> user) {
    }

    private static final Gson GSON = new GsonBuilder().create();

    private final Map<String, Object> data;

    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();

    private final Map<String, Route> routes = new LinkedHashMap<>();

    private final HttpServer server;

    @SuppressWarnings("unchecked")
    public StandInServer(int port, Path dataFile) throws IOException {
        data = GSON.fromJson(Files.readString(dataFile), Map.class);
        route("POST /api/iam/v2/identity/login", this::login);
        route("POST /api/iam/v2/identity/token/analyze", call -> call.user() == null
                ? new Answer(401, Map.of("message", "token is invalid")) : new Answer(200, profile(call.user())));
        route("POST /api/dmc/v2/auth/login", this::dmcLogin);
        route("DELETE /api/dmc/v2/documents/{id}", this::dmcDelete);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/standin-data.json");
        new StandInServer(port, dataFile);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void route(String methodAndPath, Route route) {
        routes.put(methodAndPath, route);
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.getOrDefault(name, List.of());
    }

    Map<String, Object> find(String listName, String key, Object value) {
        return list(listName).stream().filter(item -> String.valueOf(value).equals(text(item.get(key)))).findFirst().orElse(null);
    }

    /** A value of the data file as text; whole numbers without ".0". */
    static String text(Object value) {
        return value instanceof Double number && number == Math.rint(number) ? String.valueOf(number.longValue()) : String.valueOf(value);
    }

    private Answer login(Call call) {
        Map<String, Object> user = find("users", "id", call.body().get("userId"));
        if (user == null || !String.valueOf(user.get("password")).equals(call.body().get("password"))) {
            return new Answer(401, Map.of("message", "user id or password is wrong"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return new Answer(200, Map.of("token", token, "userId", user.get("id"), "tenantId", user.get("tenantId")));
    }

    /** DMC sign-in: {"username", "password"} of a dmcUsers entry gives {"userToken"}. */
    private Answer dmcLogin(Call call) {
        Map<String, Object> user = find("dmcUsers", "name", call.body().get("username"));
        if (user == null || !String.valueOf(user.get("password")).equals(call.body().get("password"))) {
            return new Answer(401, Map.of("message", "user name or password is wrong"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return new Answer(200, Map.of("userToken", token));
    }

    /** DMC: deletes a document of dmcDocuments by id; an unknown one is not found. */
    private Answer dmcDelete(Call call) {
        if (call.user() == null || !list("dmcUsers").contains(call.user())) {
            return new Answer(401, Map.of("message", "token is invalid"));
        }
        Map<String, Object> document = find("dmcDocuments", "id", call.path().get("id"));
        if (document == null) {
            return new Answer(404, Map.of("message", "document not found: " + call.path().get("id")));
        }
        list("dmcDocuments").remove(document);
        return new Answer(200, Map.of("id", call.path().get("id")));
    }

    Map<String, Object> profile(Map<String, Object> user) {
        Map<String, Object> tenant = find("tenants", "id", user.get("tenantId"));
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("userSid", ((Number) user.get("sid")).longValue());
        profile.put("userId", user.get("id"));
        profile.put("userName", user.get("name"));
        profile.put("tenantId", tenant.get("id"));
        profile.put("tenantSid", ((Number) tenant.get("sid")).longValue());
        profile.put("tenantName", tenant.get("name"));
        return profile;
    }

    @SuppressWarnings("unchecked")
    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Map<String, String> query = new LinkedHashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement json = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
            Map<String, Object> body = json.isJsonObject() ? GSON.fromJson(json, Map.class) : Map.of("$body", GSON.fromJson(json, Object.class));
            String token = exchange.getRequestHeaders().getFirst("token");
            Call call = null;
            Route route = null;
            for (Map.Entry<String, Route> entry : routes.entrySet()) {
                Map<String, String> variables = match(entry.getKey(), request);
                if (variables != null) {
                    call = new Call(variables, query, body, token == null ? null : tokens.get(token));
                    route = entry.getValue();
                    break;
                }
            }
            answer = route == null ? new Answer(404, Map.of("message", "no route: " + request)) : route.handle(call);
        } catch (Exception e) {
            answer = new Answer(500, Map.of("message", String.valueOf(e)));
        }
        byte[] bytes = (answer.body() instanceof String string ? string : GSON.toJson(answer.body())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The path's {variables} when the request matches the route, else null. */
    private static Map<String, String> match(String route, String request) {
        String[] expected = route.split("/");
        String[] actual = request.split("/");
        if (expected.length != actual.length) {
            return null;
        }
        Map<String, String> variables = new LinkedHashMap<>();
        for (int i = 0; i < expected.length; i++) {
            if (expected[i].startsWith("{") && expected[i].endsWith("}")) {
                variables.put(expected[i].substring(1, expected[i].length() - 1), actual[i]);
            } else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        return variables;
    }
}
