/*
 * Stand-in for the outside servers that cannot be had here (IAM, CAC, DMC and the report server):
 * one small HTTP server on the JDK's HttpServer that answers from its own data file
 * (stubs/standin-data.json). Tokens it hands out, and function grants, live in memory until it stops.
 * CAC is a licence server: its stand-in always refuses.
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
import java.util.ArrayList;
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

    private static final Answer UNAUTHORIZED = new Answer(401, Map.of("message", "token is invalid"));

    private final Map<String, Object> data;

    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();

    private final Map<String, Route> routes = new LinkedHashMap<>();

    private final HttpServer server;

    @SuppressWarnings("unchecked")
    public StandInServer(int port, Path dataFile) throws IOException {
        data = GSON.fromJson(Files.readString(dataFile), Map.class);
        route("POST /api/iam/v2/identity/login", this::login);
        route("POST /api/iam/v2/identity/token/analyze", signedIn(call -> new Answer(200, profile(call.user()))));
        // CAC API call counts: a licence server, so every deduction is refused.
        route("POST /api/cac/v4/authorizations/deduct", call -> new Answer(403, Map.of("message",
                "no authorization: " + text(call.body().get("decreaseCount")) + " call(s) cannot be deducted for secret key " + call.body().get("authSecretKey"))));
        // IAM: organizations and users of the token's tenant, tenants and applications, function permissions
        route("POST /api/iam/v2/org/aspect", signedIn(this::orgAspect));
        route("POST /api/iam/v2/org/userinorg", signedIn(this::usersInOrg));
        route("POST /api/iam/v2/user", signedIn(this::userById));
        route("GET /api/iam/v2/app/{appId}/tenants", signedIn(this::appTenants));
        route("GET /api/iam/v2/user/tenant/application", signedIn(this::tenantApplications));
        route("POST /api/iam/v2/permission/function", signedIn(this::functionPermissions));
        route("POST /api/iam/v2/permission/function/grant", signedIn(this::grantFunctions));
        // CAC, a licence server: it refuses every authorization
        route("GET /api/cac/v4/authorizations/tenants/{tenantId}/goods/{goodsCode}",
                call -> new Answer(403, Map.of("message", "no authorization for " + call.path().get("goodsCode"))));
        // The report server: an frUrl entry (/report/{server}) plus frUrlKanbanUrlInfo (/api/kanban/info)
        route("GET /report/{server}/api/kanban/info", this::kanbanInfo);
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

    /** The route for a call with a token this server handed out; 401 for any other. */
    private static Route signedIn(Route route) {
        return call -> call.user() == null ? UNAUTHORIZED : route.handle(call);
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.getOrDefault(name, List.of());
    }

    Map<String, Object> find(String listName, String key, Object value) {
        return filter(list(listName), key, value).stream().findFirst().orElse(null);
    }

    /** A value of the data file as text; whole numbers without ".0". */
    static String text(Object value) {
        return value instanceof Double number && number == Math.rint(number) ? String.valueOf(number.longValue()) : String.valueOf(value);
    }

    private Answer login(Call call) {
        Map<String, Object> user = find("users", "id", call.body().get("userId"));
        String token = signIn(user, call);
        return token == null ? new Answer(401, Map.of("message", "user id or password is wrong"))
                : new Answer(200, Map.of("token", token, "userId", user.get("id"), "tenantId", user.get("tenantId")));
    }

    /** DMC sign-in: {"username", "password"} of a dmcUsers entry gives {"userToken"}. */
    private Answer dmcLogin(Call call) {
        String token = signIn(find("dmcUsers", "name", call.body().get("username")), call);
        return token == null ? new Answer(401, Map.of("message", "user name or password is wrong"))
                : new Answer(200, Map.of("userToken", token));
    }

    /** A new token for the entry where the call's password is its own; null otherwise. */
    private String signIn(Map<String, Object> user, Call call) {
        if (user == null || !String.valueOf(user.get("password")).equals(call.body().get("password"))) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /** DMC: deletes a document of dmcDocuments by id; an unknown one is not found. */
    private Answer dmcDelete(Call call) {
        if (call.user() == null || !list("dmcUsers").contains(call.user())) {
            return UNAUTHORIZED;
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

    /** The data file's entries of the list whose key equals the value (compared as text). */
    List<Map<String, Object>> filter(List<Map<String, Object>> items, String key, Object value) {
        return items.stream().filter(item -> text(value).equals(text(item.get(key)))).toList();
    }

    private Answer orgAspect(Call call) {
        Object tenantId = call.body().getOrDefault("tenantId", call.user().get("tenantId"));
        if (!tenantId.equals(call.user().get("tenantId"))) {
            return new Answer(400, Map.of("message", "無法取得權限資料: tenant " + tenantId));
        }
        return new Answer(200, filter(list("orgs"), "tenantId", tenantId));
    }

    @SuppressWarnings("unchecked")
    private Answer usersInOrg(Call call) {
        Map<String, Object> org = filter(filter(list("orgs"), "tenantId", call.user().get("tenantId")), "sid", call.body().get("orgSid"))
                .stream().findFirst().orElse(null);
        if (org == null) {
            return new Answer(400, Map.of("message", "無法找到 組織 " + text(call.body().get("orgSid"))));
        }
        return new Answer(200, ((List<String>) org.get("users")).stream().map(id -> find("users", "id", id))
                .map(user -> Map.of("userSid", ((Number) user.get("sid")).longValue(), "userId", user.get("id"), "userName", user.get("name"))).toList());
    }

    private Answer userById(Call call) {
        Map<String, Object> user = filter(filter(list("users"), "tenantId", call.user().get("tenantId")), "id", call.body().get("id"))
                .stream().findFirst().orElse(null);
        return user == null ? new Answer(400, Map.of("message", "無法找到 使用者 " + call.body().get("id")))
                : new Answer(200, Map.of("sid", ((Number) user.get("sid")).longValue(), "id", user.get("id"), "name", user.get("name")));
    }

    private Answer appTenants(Call call) {
        return new Answer(200, filter(list("tenantApps"), "appId", call.path().get("appId")).stream().map(use -> {
            Map<String, Object> tenant = find("tenants", "id", use.get("tenantId"));
            return Map.of("id", tenant.get("id"), "sid", ((Number) tenant.get("sid")).longValue(), "name", tenant.get("name"), "isConfirm", use.get("isConfirm"));
        }).toList());
    }

    private Answer tenantApplications(Call call) {
        return new Answer(200, filter(list("tenantApps"), "tenantId", call.user().get("tenantId")).stream().map(use -> Map.of("id", use.get("appId"),
                "expiredTime", use.get("expiredTime"), "expired", use.get("expired"), "inside", find("apps", "id", use.get("appId")).get("inside"))).toList());
    }

    /** The codes of the app that the token's user may use, among functionIds where given. */
    @SuppressWarnings("unchecked")
    private Answer functionPermissions(Call call) {
        if (call.body().get("appId") == null) {
            return new Answer(400, Map.of("message", "appId is required"));
        }
        List<Object> functionIds = (List<Object>) call.body().get("functionIds");
        synchronized (data) {
            return new Answer(200, filter(filter(filter(list("functionPermissions"), "tenantId", call.user().get("tenantId")),
                    "userId", call.user().get("id")), "appId", call.body().get("appId")).stream().map(grant -> grant.get("code"))
                    .filter(code -> functionIds == null || functionIds.isEmpty() || functionIds.contains(code)).distinct()
                    .map(code -> Map.of("code", code)).toList());
        }
    }

    /** Grants functions in a known tenant: each row's userId and appId, or the body's. */
    @SuppressWarnings("unchecked")
    private Answer grantFunctions(Call call) {
        if (find("tenants", "id", call.body().get("tenantId")) == null) {
            return new Answer(400, Map.of("message", "無法找到 租戶 " + call.body().get("tenantId")));
        }
        List<Map<String, Object>> grants = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) call.body().getOrDefault("functions", List.of())) {
            Map<String, Object> grant = new LinkedHashMap<>();
            grant.put("tenantId", call.body().get("tenantId"));
            grant.put("userId", row.getOrDefault("userId", call.body().get("userId")));
            grant.put("appId", row.getOrDefault("appId", call.body().get("appId")));
            grant.put("code", row.get("code"));
            if (grant.containsValue(null)) {
                return new Answer(400, Map.of("message", "a function needs userId, appId and code"));
            }
            grants.add(grant);
        }
        synchronized (data) {
            ((List<Object>) data.computeIfAbsent("functionPermissions", key -> new ArrayList<>())).addAll(grants);
        }
        return new Answer(200, grants);
    }

    /** The report server's kanbans of the appId on this server: by id, or (infoType=lang) those named in the language. */
    @SuppressWarnings("unchecked")
    private Answer kanbanInfo(Call call) {
        List<Map<String, Object>> kanbans = filter(filter(list("kanbans"), "server", call.path().get("server")), "appId", call.query().get("appId"));
        if (call.query().containsKey("id")) {
            kanbans = filter(kanbans, "id", call.query().get("id"));
        } else if ("lang".equals(call.query().get("infoType"))) {
            kanbans = kanbans.stream().filter(kanban -> ((Map<String, Object>) kanban.get("language")).containsKey(call.query().get("language"))).toList();
        } else {
            return new Answer(400, Map.of("message", "id or infoType is required"));
        }
        return new Answer(200, Map.of("Kanban_Info", kanbans));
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
