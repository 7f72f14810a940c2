/*
 * Drives each service over HTTP through the inherited call helper, mostly as alice. Each check
 * looks at both the parsed JSON answer and the rows read straight from MariaDB through
 * JdbcTemplate. Before each test alice signs in afresh and the tables the tests count are emptied,
 * so each test builds its own rows. ok asserts status 200 and parses the body, status returns only
 * the code, and at walks the parsed tree. Requests to the document service, including dmcDelete,
 * go to the port of STAND_IN through the dmcUrl property.
 */
package com.drarenor.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The services that store data, each job through the dispatcher against MariaDB, and the data
 * layer's rules they rest on: row states, tenants, cascades, the version check, paging,
 * rollback and the operation log.
 */
@SuppressWarnings("unchecked")
class DWDataServicesTest extends DWTestBase {

    static {
        // Set once when the class loads. releases blanks it for one call and restores this same
        // value in a finally block, so the tests that run after it still reach the port.
        System.setProperty("dmcUrl", "http://127.0.0.1:" + STAND_IN.getPort());
    }

    @Autowired
    JdbcTemplate jdbc;

    String alice;

    @BeforeEach
    void signInAndClean() throws Exception {
        alice = signIn("alice", "alice-pw");
        // Every table that a test counts as a whole is emptied here. dw_menu, dw_app_prod,
        // dw_app_release and the operation log tables are not, which is why menus and
        // aFailedWriteAnswersItsTraceAndIsNotLogged use random codes and the release tests clear
        // their own tables.
        for (String table : List.of("dw_myhome_parameter", "dw_myhome", "dw_screen_extra", "dw_screen_unit", "dw_screen",
                "dw_screen_preset", "dw_custom_column", "dw_customize_field", "dw_theme", "dw_theme_filelog", "dw_query_info")) {
            jdbc.update("delete from " + table);
        }
    }

    /**
     * The body is passed as the failure message, so a refused call shows the server's answer. A
     * body of JSON null parses to null.
     */
    Map<String, Object> ok(String service, String method, String body) throws Exception {
        HttpResponse<String> response = call(service, method, alice, body);
        assertEquals(200, response.statusCode(), response.body());
        return json(response);
    }

    int status(String service, String method, String body) throws Exception {
        return call(service, method, alice, body).statusCode();
    }

    /**
     * Walks the parsed tree one step at a time: an Integer step indexes a list, and any other step
     * is a map key. For example, at(got, "data", "dw_menu", 0, "code") reads the code of the first
     * menu row. The cast to T is unchecked, so a wrong type only fails where the caller uses the
     * value.
     */
    static <T> T at(Object from, Object... path) {
        for (Object step : path) {
            from = step instanceof Integer index ? ((List<Object>) from).get(index) : ((Map<String, Object>) from).get(step);
        }
        return (T) from;
    }

    /**
     * Builds one dw_menu row with a single en_US language row named after the code. An empty
     * parent makes it a top-level menu, as the getTree check on the empty id list shows.
     */
    String menu(String parent, String code, double sequence) {
        return "{\"parent_id\":\"" + parent + "\",\"type\":\"program\",\"code\":\"" + code + "\",\"sequence\":" + sequence
                + ",\"dw_menu_language\":[{\"language\":\"en_US\",\"name\":\"" + code + "\"}]}";
    }

    String id(String code) {
        return jdbc.queryForObject("select id from dw_menu where code = ?", String.class, code);
    }

    @Test
    void menus() throws Exception {
        // dw_menu is not emptied before each test, so codes carry a random prefix and the closing
        // counts by prefix see only this run's rows.
        String p = "T" + UUID.randomUUID().toString().substring(0, 8);
        ok("IMenuService", "post", "{\"dataset\":{\"dw_menu\":[" + menu("", p, 99) + "]}}");
        String parent = id(p);
        ok("IMenuService", "post", "{\"dataset\":{\"dw_menu\":[" + menu(parent, p + "A", 1) + "]}}");
        // Both children ask for sequence 1, and A then holds 2.0. So inserting at a taken sequence
        // moves the sibling already there down by one instead of being refused.
        ok("IMenuService", "post", "{\"dataset\":{\"dw_menu\":[" + menu(parent, p + "B", 1) + "]}}");
        assertEquals(2.0, jdbc.queryForObject("select sequence from dw_menu where code = ?", Double.class, p + "A"));
        String a = id(p + "A");
        // Adds a parameter row named x under the parent. get must nest it in the parent's row, and
        // the cascade delete at the end must remove it.
        jdbc.update("insert into dw_menu_parameter values (?, 'x', '1')", parent);

        List<Object> top = at(ok("IMenuService", "getTree", "{\"ids\":[]}"), "data", "dw_menu");
        assertTrue(top.stream().anyMatch(row -> p.equals(at(row, "code"))));
        Map<String, Object> tree = ok("IMenuService", "getTree", "{\"ids\":[\"" + parent + "\"]}");
        // Children sit under a dw_menu key of a nested object. B comes first because it now holds
        // sequence 1 and A holds 2.
        assertEquals(p + "B", at(tree, "data", "dw_menu", 0, "dw_menu", "dw_menu", 0, "code"));
        Map<String, Object> got = ok("IMenuService", "get", "{\"ids\":[\"" + parent + "\",\"" + a + "\"]}");
        assertEquals(2, ((List<?>) at(got, "data", "dw_menu")).size());
        // data has the single key dw_menu: parameter rows come nested in their menu row, not as a
        // table of their own.
        assertEquals(1, ((Map<?, ?>) at(got, "data")).size());
        List<Object> rows = at(got, "data", "dw_menu");
        assertTrue(rows.stream().anyMatch(row -> parent.equals(at(row, "id")) && "x".equals(at(row, "dw_menu_parameter", 0, "name"))));

        // The menu row's state is "u" and its language row's is "U", and both cases pass. Version
        // 1 is A's stored version, since A has not been changed yet.
        String put = "{\"dataset\":{\"dw_menu\":[{\"$state\":\"u\",\"id\":\"" + a + "\",\"version\":1,\"icon_class\":\"i\","
                + "\"dw_menu_language\":[{\"$state\":\"U\",\"menu_id\":\"" + a + "\",\"language\":\"en_US\",\"name\":\"New\"}]}]}}";
        assertEquals(true, ok("IMenuService", "put", put).get("success"));
        assertEquals("New", jdbc.queryForObject("select name from dw_menu_language where menu_id = ?", String.class, a));
        // The first put raised A's version to 2, so the same request with version 1 is refused. It
        // gets the message an unknown id gets, with status 200, so callers must read the message.
        assertEquals("id not exist", ok("IMenuService", "put", put).get("message"));
        assertEquals("id not exist", ok("IMenuService", "put", put.replace(a, "none")).get("message"));

        // Version 2 matches A after the put. Dragging A to sequence 1 under the same parent puts
        // it before B, as the ordered query checks.
        String drag = "{\"dataset\":{\"dw_menu\":[{\"$state\":\"U\",\"id\":\"" + a + "\",\"version\":2,\"parent_id\":\"" + parent + "\",\"sequence\":1}]}}";
        ok("IMenuService", "putDrag", drag);
        assertEquals(List.of(p + "A", p + "B"), jdbc.queryForList("select code from dw_menu where parent_id = ? order by sequence", String.class, parent));
        Map<String, Object> languages = ok("IMenuService", "getLanguage", "{\"language\":\"en_US\"}");
        assertTrue(at(languages, "data", "dw_menu_language").toString().contains("name=New"));
        // An empty language is refused with 400.
        assertEquals(400, status("IMenuService", "getLanguage", "{\"language\":\"\"}"));

        // Deleting only the parent, still at version 1, removes both children, their language rows
        // and the parent's parameter row; the three counts check each of these.
        ok("IMenuService", "delete", "{\"dataset\":{\"dw_menu\":[{\"$state\":\"d\",\"id\":\"" + parent + "\",\"version\":1}]}}");
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_menu where code like ?", Integer.class, p + "%"));
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_menu_language where name like ?", Integer.class, p + "%"));
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_menu_parameter where menu_id = ?", Integer.class, parent));
    }

    @Test
    void myHomeAndRollback() throws Exception {
        // Rows without $state are inserted, giving one common row and one user row in each table.
        ok("IMyHomeService", "post", """
                {"dataset":{"dw_myhome":[{"level":"common","type":"t","path":"/c"},{"level":"user","type":"t","path":"/a"}],
                 "dw_myhome_parameter":[{"level":"user","name":"cols","value":"3"},{"level":"common","name":"cols","value":"2"}]}}""");
        // A blank level reads only the caller's user rows: alice gets /a and 3. carol, who saved
        // nothing, gets an empty list rather than the common row.
        Map<String, Object> blank = ok("IMyHomeService", "get", "{\"params\":{\"level\":\"\"}}");
        assertEquals("/a", at(blank, "data", "dw_myhome", 0, "path"));
        assertEquals("3", at(blank, "data", "dw_myhome_parameter", 0, "value"));
        assertEquals("2", at(ok("IMyHomeService", "get", "{\"params\":{\"level\":\"common\"}}"), "data", "dw_myhome_parameter", 0, "value"));
        // A params object without level is refused with 400, unlike a blank level.
        assertEquals(400, status("IMyHomeService", "get", "{\"params\":{}}"));
        assertEquals(List.of(), at(json(call("IMyHomeService", "get", signIn("carol", "carol-pw"), "{\"params\":{\"level\":\"\"}}")), "data", "dw_myhome"));

        // the deletion of the common row is rolled back when saving the user row fails
        String failing = "{\"dataset\":{\"dw_myhome\":[{\"$state\":\"D\",\"level\":\"common\"},{\"level\":\"user\",\"path\":\"/dup\"}]}}";
        // Two rows remaining means the common row, whose delete came first, survived along with
        // alice's user row.
        assertEquals(500, status("IMyHomeService", "post", failing));
        assertEquals(2, jdbc.queryForObject("select count(*) from dw_myhome", Integer.class));

        // Lowercase "d" and "u" work too. The parameter count falls from 2 to 1, so deleting the
        // common row also removed the common parameter row.
        ok("IMyHomeService", "post", "{\"dataset\":{\"dw_myhome\":[{\"$state\":\"d\",\"level\":\"common\"},{\"$state\":\"u\",\"level\":\"user\",\"path\":\"/b\"}]}}");
        assertEquals(List.of("/b"), jdbc.queryForList("select path from dw_myhome", String.class));
        assertEquals(1, jdbc.queryForObject("select count(*) from dw_myhome_parameter", Integer.class));
        // A delete needs a level; a blank one gives 400.
        assertEquals(400, status("IMyHomeService", "delete", "{\"dataset\":{\"dw_myhome\":[{\"$state\":\"D\",\"level\":\"\"}]}}"));
        ok("IMyHomeService", "post", "{\"dataset\":{\"dw_myhome\":[{\"level\":\"common\",\"path\":\"/c\"}]}}");
        ok("IMyHomeService", "delete", "{\"dataset\":{\"dw_myhome\":[{\"$state\":\"D\",\"level\":\"user\"},{\"$state\":\"D\",\"level\":\"common\"}]}}");
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_myhome", Integer.class));
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_myhome_parameter", Integer.class));
    }

    @Test
    void screens() throws Exception {
        // generatedKeys lists each table's new keys. Gson parses numbers as Double, hence the cast
        // before longValue.
        Map<String, Object> first = ok("IScreenService", "post", "{\"params\":{\"dw_screen\":{\"screen_name\":\"S1\"},\"dw_screen_unit\":[{\"unit_name\":\"u1\"},{\"unit_name\":\"u2\"}]}}");
        long s1 = ((Double) at(first, "data", "generatedKeys", "dw_screen", 0)).longValue();
        assertEquals(2, jdbc.queryForObject("select count(*) from dw_screen_unit where screen_id = ?", Integer.class, s1));
        long s2 = ((Double) at(ok("IScreenService", "post", "{\"params\":{\"dw_screen\":{\"screen_name\":\"S2\"}}}"), "data", "generatedKeys", "dw_screen", 0)).longValue();
        // The new unit on S2 points at S1 through chain_id, which both getRelation and the delete
        // below depend on.
        ok("IScreenService", "put", "{\"params\":{\"dw_screen\":{\"screen_id\":" + s2 + ",\"screen_name\":\"S2b\"},\"dw_screen_unit\":[{\"unit_name\":\"c\",\"chain_id\":" + s1 + "}]}}");
        assertEquals(400, status("IScreenService", "put", "{\"params\":{\"dw_screen\":{}}}"));
        ok("IScreenService", "putDefault", "{\"params\":{\"screen_id\":" + s1 + "}}");
        // Backdating S1 makes S2b the most recently modified screen, which fixes the order getList
        // returns.
        jdbc.update("update dw_screen set modify_date = '2020-01-01' where screen_id = ?", s1);

        List<Object> list = at(ok("IScreenService", "getList", "{}"), "data", "dw_screen");
        assertEquals("S2b", at(list, 0, "screen_name"));
        // putDefault made S1 the default, so only S1 carries Y.
        assertEquals(List.of("N", "Y"), List.of(at(list, 0, "screen_default"), at(list, 1, "screen_default")));
        assertEquals("Y", at(ok("IScreenService", "get", "{\"params\":{\"screen_id\":" + s1 + "}}"), "data", "dw_screen", 0, "dw_screen_extra", 0, "screen_default"));
        assertEquals("S1", at(ok("IScreenService", "getDefault", "{\"params\":{}}"), "data", "dw_screen", 0, "screen_name"));
        // getRelation on S1 finds S2b, whose unit chains to it.
        assertEquals("S2b", at(ok("IScreenService", "getRelation", "{\"params\":{\"screen_id\":" + s1 + "}}"), "data", "chain", 0, "screen_name"));
        // Screens belong to the user who saved them, so carol sees none.
        assertEquals(List.of(), at(json(call("IScreenService", "getList", signIn("carol", "carol-pw"), "{}")), "data", "dw_screen"));

        // Deleting S1 removes its units and its default row in dw_screen_extra. It sets chain_id
        // on S2's unit to null instead of deleting that unit.
        ok("IScreenService", "delete", "{\"params\":{\"screen_id\":" + s1 + "}}");
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_screen_unit where screen_id = ?", Integer.class, s1));
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_screen_extra", Integer.class));
        assertNull(jdbc.queryForObject("select chain_id from dw_screen_unit where screen_id = ?", Long.class, s2));
        ok("IScreenService", "putDefault", "{\"params\":{\"screen_id\":" + s2 + "}}");
        // putDefault with null params clears the default, even right after S2 was made the
        // default.
        ok("IScreenService", "putDefault", "{\"params\":null}");
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_screen_extra", Integer.class));

        long preset = ((Double) at(ok("IScreenService", "postPreSet", "{\"params\":{\"dw_screen_preset\":{\"preset_name\":\"p\"}}}"), "data", "generatedKeys", "dw_screen_preset", 0)).longValue();
        ok("IScreenService", "putPreSet", "{\"params\":{\"dw_screen_preset\":{\"preset_id\":" + preset + ",\"preset_name\":\"q\"}}}");
        assertEquals("q", at(ok("IScreenService", "getPreSet", "{}"), "data", "dw_screen_preset", 0, "preset_name"));
    }

    @Test
    void queriesAndPaging() throws Exception {
        // Sent without a token and still expected to succeed. qa's SQL holds a [Fields]
        // placeholder that queryData fills with the selected fields.
        HttpResponse<String> added = call("IQueryService", "addQuery", null, """
                {"dataSet":{"dw_query_info":[{"query_id":"qa","query_type":"w","sql_statement":"SELECT [Fields] FROM dw_app_prod","publish":"Y"},
                 {"query_id":"qb","query_type":"w","sql_statement":"x","publish":"N"}]}}""");
        assertEquals(200, added.statusCode(), added.body());
        // Only the published qa comes back, and the map equality shows the row holds exactly the
        // four posted fields.
        Map<String, Object> list = ok("IQueryService", "getQueryList", "{\"queryInfo\":{\"condition\":{\"items\":[{\"name\":\"publish\",\"values\":[\"Y\"]}]}}}");
        assertEquals(List.of(Map.of("query_id", "qa", "query_type", "w", "sql_statement", "SELECT [Fields] FROM dw_app_prod", "publish", "Y")), at(list, "data", "dw_query_info"));
        String update = "{\"dataSet\":{\"dw_query_info\":[{\"$state\":\"U\",\"query_id\":\"qb\",\"publish\":\"Y\",\"version\":1}]}}";
        ok("IQueryService", "updateQuery", update);
        // The first update raised qb's version, so repeating it with version 1 is refused, here
        // with 400.
        assertEquals(400, status("IQueryService", "updateQuery", update));
        // With no query named, the answer body is JSON null.
        assertNull(ok("IQueryService", "getQuery", "{\"queryInfo\":{}}"));

        jdbc.update("delete from dw_app_release");
        jdbc.update("delete from dw_app_prod");
        for (String code : List.of("a1", "a2", "a3")) {
            jdbc.update("insert into dw_app_prod values (?, ?)", code, "app " + code);
        }
        // Asks for page 2 of size 2 over a1, a2 and a3 in ascending order. The answer is rowCount
        // 3 and pageCount 2, since three rows need two pages, and the page holds only a3.
        String page = "{\"openWindowQueryInfo\":{\"selectWindowId\":\"qa\",\"selectFields\":[\"app_code\"],\"pageNumber\":2,\"pageSize\":2,"
                + "\"orderfields\":[{\"name\":\"app_code\",\"orderby\":\"asc\"}]}}";
        Map<String, Object> data = at(ok("IQueryService", "queryData", page), "data");
        assertEquals(List.of(3.0, 2.0), List.of(data.get("rowCount"), data.get("pageCount")));
        assertEquals(List.of(Map.of("app_code", "a3")), at(data, "dataSet", "dw_app_prod"));
        // A field name carrying a semicolon is refused with 400.
        assertEquals(400, status("IQueryService", "queryData", page.replace("\"app_code\"]", "\"app_code;x\"]")));
        ok("IQueryService", "deleteQuery", "{\"dataSet\":{\"dw_query_info\":[{\"$state\":\"D\",\"query_id\":\"qb\"}]}}");
        assertEquals(List.of("qa"), jdbc.queryForList("select query_id from dw_query_info", String.class));
    }

    @Test
    void releases() throws Exception {
        jdbc.update("delete from dw_app_release");
        jdbc.update("delete from dw_app_prod");
        // A blank app code is refused with 400.
        assertEquals(400, status("IReleaseService", "addApp", "{\"appCode\":\" \",\"appDesc\":\"x\"}"));
        ok("IReleaseService", "addApp", "{\"appCode\":\"erp\",\"appDesc\":\"ERP\"}");
        ok("IReleaseService", "modifyAppDesc", "{\"appCode\":\"erp\",\"appDesc\":\"ERP 2\"}");
        assertEquals("ERP 2", at(ok("IReleaseService", "getAppCodeList", "{}"), "data", "dw_app_prod", 0, "description"));
        // Two files under one version get file_seq 1 and 2 in release order, and the second row is
        // checked for 2.
        ok("IReleaseService", "releaseInstallwithFileId", "{\"appCode\":\"erp\",\"fileId\":\"f1\",\"ver\":\"1.0\"}");
        ok("IReleaseService", "releaseInstallwithFileId", "{\"appCode\":\"erp\",\"fileId\":\"f2\",\"ver\":\"1.0\"}");
        ok("IReleaseService", "publishReleased", "{\"appCode\":\"erp\",\"ver\":\"1.0\"}");
        assertEquals(2.0, at(ok("IReleaseService", "getReleased", "{\"appCode\":\"erp\"}"), "data", "dw_app_release", 1, "file_seq"));
        String account = ",\"userName\":\"dmc-admin\",\"password\":\"dmc-pw\"}";
        // With the document service account, the answer lists both file ids of the published
        // version and a non-blank dmc_token.
        Map<String, Object> published = ok("IReleaseService", "getPublishReleased", "{\"appCode\":\"erp\"" + account);
        assertEquals(List.of("f1", "f2"), at(published, "data", "file_id"));
        assertFalse(((String) at(published, "data", "dmc_token")).isBlank());
        // An empty password is refused with 400.
        assertEquals(400, status("IReleaseService", "getSpecificReleased", "{\"appCode\":\"erp\",\"ver\":\"1.0\",\"userName\":\"u\",\"password\":\"\"}"));
        System.setProperty("dmcUrl", "");
        // With dmcUrl blank, the service answers a body of JSON null instead of failing.
        try {
            assertNull(ok("IReleaseService", "getSpecificReleased", "{\"appCode\":\"erp\",\"ver\":\"1.0\"" + account));
        } finally {
            System.setProperty("dmcUrl", "http://127.0.0.1:" + STAND_IN.getPort());
        }
        ok("IReleaseService", "phaseoutReleased", "{\"appCode\":\"erp\",\"ver\":\"1.0\"}");
        // After phaseout the version no longer counts as published.
        assertEquals("0 release version found!", ok("IReleaseService", "getPublishReleased", "{\"appCode\":\"erp\"" + account).get("message"));
        // the latest by number, not by text
        for (String ver : List.of("1.9", "1.10")) {
            ok("IReleaseService", "releaseInstallwithFileId", "{\"appCode\":\"erp\",\"fileId\":\"f" + ver + "\",\"ver\":\"" + ver + "\"}");
            ok("IReleaseService", "publishReleased", "{\"appCode\":\"erp\",\"ver\":\"" + ver + "\"}");
        }
        assertEquals(List.of("f1.10"), at(ok("IReleaseService", "getPublishReleased", "{\"appCode\":\"erp\"" + account), "data", "file_id"));
        // releaseInstall answers a JSON null body.
        assertNull(ok("IReleaseService", "releaseInstall", "{\"appCode\":\"erp\",\"file\":\"f\",\"ver\":\"1\"}"));
        ok("IReleaseService", "disableApp", "{\"appCode\":\"erp\"}");
        // disableApp removes every release row of the app.
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_app_release", Integer.class));
    }

    @Test
    void aFailedWriteAnswersItsTraceAndIsNotLogged() throws Exception {
        // dw_app_prod and the operation log are not emptied, so a random code keeps this run's
        // rows apart.
        String code = "dup" + UUID.randomUUID().toString().substring(0, 8);
        ok("IReleaseService", "addApp", "{\"appCode\":\"" + code + "\",\"appDesc\":\"one\"}");
        // The duplicate insert still answers 200. Its message holds the database's Duplicate entry
        // text, and data[0] holds a trace naming Spring JDBC.
        Map<String, Object> duplicate = ok("IReleaseService", "addApp", "{\"appCode\":\"" + code + "\",\"appDesc\":\"two\"}");
        assertTrue(((String) duplicate.get("message")).contains("Duplicate entry"), duplicate.toString());
        assertTrue(((String) at(duplicate, "data", 0)).contains("org.springframework.jdbc"));
        // Only the first insert's parameters are in the SQL log, so the failed write left no entry
        // there.
        assertEquals(List.of("[\"" + code + "\",\"one\"]"),
                jdbc.queryForList("select sql_params from dw_log_operation_sql where sql_params like ?", String.class, "%" + code + "%"));
    }

    @Test
    void customColumns() throws Exception {
        // A second post replaces alice's config for t1, so b replaces a. postDefault keeps a
        // separate default row.
        ok("ICustomColumnService", "post", "{\"param\":{\"tableId\":\"t1\",\"config\":{\"cols\":[\"a\"]}}}");
        ok("ICustomColumnService", "post", "{\"param\":{\"tableId\":\"t1\",\"config\":{\"cols\":[\"b\"]}}}");
        ok("ICustomColumnService", "postDefault", "{\"param\":{\"tableId\":\"t1\",\"config\":{\"cols\":[\"c\"]}}}");
        Map<String, Object> mine = ok("ICustomColumnService", "get", "{\"tableId\":\"t1\"}");
        assertEquals(List.of("b"), at(mine, "data", "user_config", "config", "cols"));
        assertEquals(List.of("c"), at(mine, "data", "default_config", "config", "cols"));
        // A blank userId reads the default row as user_config.
        assertEquals(List.of("c"), at(ok("ICustomColumnService", "get", "{\"userId\":\"\",\"tableId\":\"t1\"}"), "data", "user_config", "config", "cols"));
        ok("ICustomColumnService", "delete", "{\"tableId\":\"t1\"}");
        // bob has no row, so this delete changes nothing, and the one row left is the default.
        ok("ICustomColumnService", "delete", "{\"userId\":\"bob\",\"tableId\":\"t1\"}");
        assertEquals(1, jdbc.queryForObject("select count(*) from dw_custom_column", Integer.class));
        ok("ICustomColumnService", "deleteDefault", "{\"tableId\":\"t1\"}");
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_custom_column", Integer.class));
    }

    @Test
    void customizeFieldsAndMetadata() throws Exception {
        // o1 belongs to tenant 1001, the tenant alice's rows are stored under as the theme test
        // shows, and o2 belongs to tenant 1002.
        jdbc.update("create table if not exists demo_order (order_no varchar(32) primary key, tenantsid bigint not null, cust_field json)");
        jdbc.update("delete from demo_order");
        jdbc.update("insert into demo_order values ('o1', 1001, '{\"color\":\"red\"}'), ('o2', 1002, '{\"size\":\"L\"}')");
        for (String field : List.of("color", "size")) {
            ok("ICustomizeFieldService", "post", "{\"params\":{\"table_name\":\"demo_order\",\"field_id\":\"" + field + "\",\"field_name\":\"F\"}}");
        }
        long color = jdbc.queryForObject("select config_id from dw_customize_field where field_id = 'color'", Long.class);
        long size = jdbc.queryForObject("select config_id from dw_customize_field where field_id = 'size'", Long.class);
        ok("ICustomizeFieldService", "put", "{\"params\":{\"config_id\":" + size + ",\"field_name\":\"Size\"}}");
        // A put without config_id is refused with 400.
        assertEquals(400, status("ICustomizeFieldService", "put", "{\"params\":{\"field_name\":\"x\"}}"));
        assertEquals("Size", at(ok("ICustomizeFieldService", "get", "{\"params\":{\"table_name\":[\"demo_order\"]}}"), "data", "demo_order", 1, "field_name"));
        HttpResponse<String> used = call("ICustomizeFieldService", "delete", alice, "{\"params\":{\"config_id\":" + color + ",\"table_name\":\"demo_order\",\"field_id\":\"color\"}}");
        // color is used in o1, in alice's tenant, so its delete is refused. size is used only in
        // o2 of tenant 1002 and is deleted below, so the in-use check looks only at the caller's
        // tenant.
        assertEquals(400, used.statusCode());
        assertEquals("欄位使用中，無法刪除", json(used).get("message"));

        Map<String, Object> metadata = ok("IMetadataService", "getTableFieldsMetadata", "{\"tableName\":\"demo_order\"}");
        assertEquals(List.of("order_no"), metadata.get("primaryKeys"));
        // Both custom fields are still present at this point.
        assertEquals(2, ((List<?>) metadata.get("customizeFields")).size());
        assertEquals("cust_field", ok("IMetadataService", "getTableFieldsMetadata", "{\"tableName\":\"demo_order\",\"fieldName\":\"cust_field\"}").get("name"));
        ok("ICustomizeFieldService", "delete", "{\"params\":{\"config_id\":" + size + ",\"table_name\":\"demo_order\",\"field_id\":\"size\"}}");
        assertEquals(2.0, at(ok("ICustomizeFieldService", "deleteMetadataCache", "{\"params\":{\"table_name\":\"demo_order\"}}"), "data", "count"));
        assertEquals(400, status("ICustomizeFieldService", "deleteMetadataCache", "{\"params\":{\"table_name\":\"\"}}"));

        // The UI file is written under metadata/ui, relative to the working directory.
        Path ui = Path.of("metadata", "ui", "P01.json");
        Files.createDirectories(ui.getParent());
        Files.writeString(ui, """
                {"fields":[{"name":"order_no","attributes":{"ui.tableName":"demo_order","ui.length":32,"ui.nullable":false,
                 "ui.format":"","ui.enum":[],"ui.resource":"order"}}]}""");
        Map<String, Object> form = ok("IMetadataService", "getUIMetadata", "{\"programNo\":\"P01\"}");
        // getUIMetadata groups field attributes by ui.tableName and then by field name. The JSON
        // number 32 comes back as 32.0.
        assertEquals(32.0, at(form, "tables", "demo_order", "order_no", "ui.length"));
        // getUIFieldsMetadata answers a JSON null body for this program.
        assertNull(ok("IMetadataService", "getUIFieldsMetadata", "{\"tableName\":\"demo_order\",\"programNo\":\"P01\"}"));
    }

    @Test
    void themeAndDocuments() throws Exception {
        // logo has no is_file, so it counts as a file; font is marked as not a file.
        ok("IThemeService", "post", "{\"params\":[{\"prop\":\"logo\",\"value\":\"doc-logo-1\",\"$state\":\"c\"},{\"prop\":\"font\",\"value\":\"serif\",\"$state\":\"c\",\"is_file\":\"false\"}]}");
        // logo moves from doc-logo-1 to doc-logo-2, so doc-logo-1 is queued for deletion. font is
        // deleted without touching any document.
        ok("IThemeService", "post", "{\"params\":[{\"prop\":\"logo\",\"value\":\"doc-logo-2\",\"$state\":\"u\"},{\"prop\":\"font\",\"$state\":\"d\",\"is_file\":\"false\"}]}");
        // The one row left carries alice's tenant 1001 and the empty userid that the theme service
        // always writes.
        assertEquals(List.of(Map.of("tenantsid", 1001.0, "prop", "logo", "value", "doc-logo-2", "userid", "")), ok("IThemeService", "get", "{}").get("data"));
        // saving the same file again keeps it
        ok("IThemeService", "post", "{\"params\":[{\"prop\":\"logo\",\"value\":\"doc-logo-2\",\"$state\":\"u\"}]}");
        // Document deletion is submitted to an executor and finishes after post returns, so the
        // test waits before checking the server.
        Thread.sleep(1500);
        // 404 means doc-logo-1 is gone. 200 means doc-logo-2 survived the save with the same id,
        // and this call removes it.
        assertEquals(404, dmcDelete("doc-logo-1"));
        assertEquals(200, dmcDelete("doc-logo-2"));

        ok("IDMCService", "insertFileLog", "{\"fileId\":\"doc-bg-1\",\"messege\":\"m\"}");
        ok("IDMCService", "deleteFile", "{\"fileId\":\"doc-bg-1\"}");
        ok("IDMCService", "deleteFile", "{\"fileId\":\"doc-none\"}");
        // Only doc-none keeps a log row. Deleting doc-bg-1 cleared the row inserted for it, while
        // deleting doc-none left one.
        assertEquals(List.of("doc-none"), jdbc.queryForList("select fileid from dw_theme_filelog", String.class));
        ok("IDMCService", "deleteFileLog", "{\"fileId\":\"doc-none\"}");
        assertEquals(0, jdbc.queryForObject("select count(*) from dw_theme_filelog", Integer.class));
    }

    /**
     * Signs in to the document service on STAND_IN's port, then sends DELETE for the document and
     * returns the status.
     */
    int dmcDelete(String id) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + STAND_IN.getPort() + "/api/dmc/v2/";
        String login = client.send(HttpRequest.newBuilder(URI.create(base + "auth/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"dmc-admin\",\"password\":\"dmc-pw\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String token = (String) json(login).get("userToken");
        return client.send(HttpRequest.newBuilder(URI.create(base + "documents/" + id)).header("token", token).DELETE().build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Parses into plain maps and lists. JSON numbers become Double, which is why counts compare
     * with 2.0 or 3.0.
     */
    static Map<String, Object> json(String body) {
        return com.drarenor.app.json.gson.DWGsonProvider.getGson().fromJson(body, Map.class);
    }

    @Test
    void checkResultsAndOperationLog() throws Exception {
        // Posted without a token, putting two rows into site_status.
        HttpResponse<String> posted = call("ICheckResultReceiverService", "post", null,
                "{\"dataset\":{\"site_status\":[{\"site_id\":\"s1\",\"status\":\"ok\"},{\"site_id\":\"s2\",\"status\":\"down\"}]}}");
        assertEquals(200, posted.statusCode(), posted.body());
        assertEquals(400, call("ICheckResultReceiverService", "post", null, "{\"dataset\":{}}").statusCode());

        // One row per page with ids descending selects the newest log entry.
        String last = "{\"queryInfo\":{\"pageNumber\":1,\"pageSize\":1,\"orderfields\":[{\"name\":\"id\",\"orderby\":\"desc\"}]}}";
        Map<String, Object> log = at(ok("IOperateLogService", "get", last), "data", "dataSet");
        assertEquals("post", at(log, "dw_log_operation", 0, "method_name"));
        assertEquals("ICheckResultReceiverService", at(log, "dw_log_operation", 0, "service_name"));
        // That entry is the post to ICheckResultReceiverService, and its second logged SQL
        // statement inserts into site_status.
        assertTrue(((String) at(log, "dw_log_operation", 0, "dw_log_operation_sql", 1, "sql_text")).startsWith("INSERT INTO site_status"));
        Map<String, Object> error = at(ok("IOperateLogService", "getError", last), "data", "dataSet", "dw_log_operation_error", 0);
        // The refused empty dataset is recorded in the error log with its message.
        assertTrue(((String) error.get("message")).contains("dataset is null or empty!"));

        String site = UUID.randomUUID().toString();
        // Two rows for one fresh site id, the second timestamped before the time argument below.
        ok("ICheckResultReceiverService", "post", "{\"dataset\":{\"site_status\":[{\"site_id\":\"" + site + "\",\"timestamp\":\"2026-12-10 08:00:00\",\"status\":\"ok\"},"
                + "{\"site_id\":\"" + site + "\",\"timestamp\":\"2026-11-01 08:00:00\",\"status\":\"old\"}]}}");
        List<Object> status = at(ok("ICheckResultReceiverService", "getDapStatus", "{\"siteId\":\"" + site + "\",\"time\":\"2026-12-01\",\"pageSize\":10,\"nowPage\":1}"),
                "data", "site_status");
        // Only the newer row comes back, so getDapStatus drops rows older than its time argument.
        assertEquals(List.of("ok"), status.stream().map(row -> at(row, "status")).toList());
    }
}
