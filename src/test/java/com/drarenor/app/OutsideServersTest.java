package com.drarenor.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drarenor.app.json.gson.DWGsonProvider;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The services that call IAM, CAC and the report server, against the stand-in. */
class OutsideServersTest extends DWTestBase {

    @Test
    void orgTreeFromIam() throws Exception {
        String alice = signIn("alice", "alice-pw");
        // With dataType full, organisations carry their users as children, and a user in two
        // organisations shows in each: alice appears under HQ and again under SALES-N.
        Map<String, Object> full = json(call("IOrgService", "getOrg", alice, "{'params':{'param':{},'condition':{'dataType':'full'}}}"));
        assertEquals("[{sid=3001.0, id=HQ, title=Head Office, children=[{sid=2001.0, id=alice, title=Alice Chen}, {sid=3002.0, id=SALES, "
                + "title=Sales, children=[{sid=2002.0, id=bob, title=Bob Lin}, {sid=3003.0, id=SALES-N, title=Sales North, children=[{sid=2001.0, "
                + "id=alice, title=Alice Chen}, {sid=2002.0, id=bob, title=Bob Lin}]}]}, {sid=3004.0, id=RD, title=R&D, children=[]}]}]",
                full.get("datas").toString());
        // With dataType tree only organisations remain, so every user row drops out and SALES-N's
        // children become empty.
        Map<String, Object> orgs = json(call("IOrgService", "getOrg", alice, "{'params':{'param':{},'condition':{'dataType':'tree'}}}"));
        assertEquals("[{sid=3001.0, id=HQ, title=Head Office, children=[{sid=3002.0, id=SALES, title=Sales, children=[{sid=3003.0, "
                + "id=SALES-N, title=Sales North, children=[]}]}, {sid=3004.0, id=RD, title=R&D, children=[]}]}]", orgs.get("datas").toString());
        // IAM's 400 becomes the description
        Map<String, Object> refused = json(call("IOrgService", "getOrg", alice, "{'params':{'param':{'tenantId':'globex'},'condition':{'dataType':'full'}}}"));
        // A refusal reply has only success and description, with no datas key.
        assertEquals("{success=false, description=找不到組織路徑資訊}", refused.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void userInfoFromIam() throws Exception {
        // A known user gives one datas row holding just userName and userId.
        assertEquals("{datas=[{userName=Bob Lin, userId=bob}], success=true, description=取得使用者資訊}",
                json(call("IUserService", "getInfo", signIn("bob", "bob-pw"), "{}")).toString());
        // a token whose user IAM does not know
        Field tokens = StandInServer.class.getDeclaredField("tokens");
        tokens.setAccessible(true);
        ((Map<String, Object>) tokens.get(STAND_IN)).put("ghost", Map.of("sid", 2999, "id", "dave", "name", "Dave", "tenantId", "acme"));
        assertEquals("{datas=[], success=false, description=找不到使用者資訊}", json(call("IUserService", "getInfo", "ghost", "{}")).toString());
        // neither 200 nor 400: an empty answer
        System.setProperty("iamUrlUser", "/api/iam/v2/nowhere");
        try {
            assertEquals("{}", json(call("IUserService", "getInfo", "ghost", "{}")).toString());
        } finally {
            System.clearProperty("iamUrlUser");
        }
    }

    @Test
    void reportsFromTwoServers() throws Exception {
        String alice = signIn("alice", "alice-pw");
        // Without product, en_US lists the reports of both servers in frUrl order, and the portal
        // report is absent.
        assertEquals("[{code=sales-kanban, module=sales, name=Sales kanban}, {code=stock-kanban, module=stock, name=Stock kanban}]",
                json(call("IReportService", "getListLanguage", alice, "{'language':'en_US'}")).get("data").toString());
        // product portal picks the portal report, and zh_TW gives its Chinese name.
        assertEquals("[{code=portal-kanban, module=portal, name=入口看板}]",
                json(call("IReportService", "getListLanguage", alice, "{'language':'zh_TW','product':'portal'}")).get("data").toString());
        // found on the second server
        Map<String, Object> stock = json(call("IReportService", "get", alice, "{'code':'stock-kanban'}"));
        assertEquals("{code=stock-kanban, languages=[{name=Stock kanban, language=en_US}], module=stock, parameter=[{name=warehouse, value=W1}], "
                + "name=Stock kanban, from=fr, fixparam=[], type=kanban}", stock.get("data").toString());
        assertEquals("portal-kanban", ((Map<?, ?>) json(call("IReportService", "get", alice, "{'code':'portal-kanban','product':'portal'}")).get("data")).get("code"));
        // Without product the same code is not found, and data is null.
        assertNull(json(call("IReportService", "get", alice, "{'code':'portal-kanban'}")).get("data"));
        // An empty frUrl leaves no report server, and the body is the literal JSON null rather
        // than an object.
        System.setProperty("frUrl", "");
        try {
            assertEquals("null", call("IReportService", "get", alice, "{'code':'stock-kanban'}").body());
            // a server whose answer has no Kanban_Info is passed over
            System.setProperty("frUrl", "http://127.0.0.1:" + STAND_IN.getPort() + "/nowhere,http://127.0.0.1:" + STAND_IN.getPort() + "/report/b");
            // The list then holds only report/b's stock report, and get still finds it on that
            // server.
            assertEquals("[{code=stock-kanban, module=stock, name=Stock kanban}]",
                    json(call("IReportService", "getListLanguage", alice, "{'language':'en_US'}")).get("data").toString());
            assertEquals("stock-kanban", ((Map<?, ?>) json(call("IReportService", "get", alice, "{'code':'stock-kanban'}")).get("data")).get("code"));
        } finally {
            // Puts back the two-server value from DWTestBase, so later tests see report/a and
            // report/b in that order.
            System.setProperty("frUrl", "http://127.0.0.1:" + STAND_IN.getPort() + "/report/a,http://127.0.0.1:" + STAND_IN.getPort() + "/report/b");
        }
    }

    @Test
    void functionPermissionsAtIam() throws Exception {
        String alice = signIn("alice", "alice-pw");
        String bob = signIn("bob", "bob-pw");
        // An empty code list returns every function alice holds at IAM. A list filters to the
        // codes she holds, so the unknown x drops out.
        assertEquals("[{code=sales-report}, {code=stock-report}, {code=sales-kanban}]",
                json(call("IFunctionPermissionService", "get", alice, "{'code':[]}")).get("data").toString());
        assertEquals("[{code=stock-report}]", json(call("IFunctionPermissionService", "get", alice, "{'code':['stock-report','x']}")).get("data").toString());
        // getMenu needs appId inside inputData; without it the reply is a failure message rather
        // than data.
        assertEquals("[{code=portal-home}]", json(call("IFunctionPermissionService", "getMenu", alice, "{'inputData':{'appId':'portal'}}")).get("data").toString());
        assertEquals("{success=false, message=appId is required}", json(call("IFunctionPermissionService", "getMenu", alice, "{'inputData':{}}")).toString());
        call("IFunctionPermissionService", "postIAM", alice, "{'inputData':[{'userId':'bob','appId':'grants','code':'a'}],'tenantId':'acme'}");
        call("IFunctionPermissionService", "postIAM", alice, "{'inputData':[{'code':'b'}],'userId':'bob','tenantId':'acme','appCode':'grants'}");
        // Reading back with product grants shows both codes, so each form reached IAM.
        assertEquals("[{code=a}, {code=b}]", json(call("IFunctionPermissionService", "get", bob, "{'code':[],'product':'grants'}")).get("data").toString());
        // An unknown tenant is refused, with the tenant id in the message.
        assertEquals("{success=false, message=無法找到 租戶 nowhere}",
                json(call("IFunctionPermissionService", "postIAM", alice, "{'inputData':[{'code':'c'}],'tenantId':'nowhere'}")).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void menusByAuthorityAndReportParameters() throws Exception {
        String alice = signIn("alice", "alice-pw");
        // Template for one dw_menu row: the first %s is the type, the second the code, and %2$s
        // reuses the code as the en_US name.
        String menu = "{'parent_id':'','type':'%s','code':'%s','sequence':1.0,'dw_menu_language':[{'language':'en_US','name':'%2$s'}]}";
        // a category and an unknown report get no parameter rows; the known report gets its own
        assertEquals(200, call("IMenuService", "post", alice, "{'dataset':{'dw_menu':[" + String.format(menu, "category", "") + ","
                + String.format(menu, "fineReport", "sales-kanban") + "," + String.format(menu, "fineReport", "no-kanban") + ","
                + String.format(menu, "page", "stock-report") + "," + String.format(menu, "page", "portal-home") + "]}}").statusCode());
        // Maps each code that alice may see to the text of its dw_menu_parameter.
        Map<String, String> menus = new java.util.HashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) ((Map<String, Object>) json(call("IMenuService", "getAuthority", alice, "{}"))
                .get("data")).get("dw_menu")) {
            menus.put((String) row.get("code"), row.get("dw_menu_parameter").toString());
        }
        // Checked together: sales-kanban carries the year and region parameters of its report and
        // stock-report is listed. portal-home, which belongs to another product, and no-kanban are
        // both absent.
        assertEquals(List.of(true, true, true, false, false), List.of(menus.get("sales-kanban").contains("name=year, value=2024"),
                menus.get("sales-kanban").contains("name=region, value=north"), menus.containsKey("stock-report"),
                menus.containsKey("portal-home"), menus.containsKey("no-kanban")));
        String portal = json(call("IMenuService", "getAuthority", alice, "{'product':'portal'}")).get("data").toString();
        // With product portal, portal-home shows and stock-report does not.
        assertEquals(List.of(true, false), List.of(portal.contains("code=portal-home"), portal.contains("code=stock-report")));
        // no function at IAM: no menus
        assertNull(json(call("IMenuService", "getAuthority", signIn("carol", "carol-pw"), "{}")).get("data"));
    }

    @Test
    void tenantsAppsAndLicenceRefusal() throws Exception {
        String alice = signIn("alice", "alice-pw");
        // Tenants come back as a bare JSON array, hence list() rather than json(); acme and globex
        // differ in isOpen and isConfirm.
        assertEquals("[{isOpen=true, isConfirm=true, name=Acme Ltd., id=acme, sid=1001.0}, {isOpen=false, isConfirm=false, name=Globex Corp., "
                + "id=globex, sid=1002.0}]", list(call("ITenantScheduleBatchService", "getTenantList", alice, "{}")));
        // Without appId the reply describes this app, dwsys.
        assertEquals("{expired=false, id=dwsys, inside=false, expiredTime=2099-12-31 23:59:59}",
                json(call("ITenantScheduleBatchService", "getAppInfo", alice, "{}")).toString());
        // portal is reported as inside, unlike dwsys.
        assertEquals(true, json(call("ITenantScheduleBatchService", "getAppInfo", alice, "{'appId':'portal'}")).get("inside"));
        // An unknown appId gives an empty object.
        assertEquals("{}", json(call("ITenantScheduleBatchService", "getAppInfo", alice, "{'appId':'nothing'}")).toString());
        // CAC refuses: no tenant's expiry is learned, so nothing is stopped (globex's licence ended in 2020 at IAM)
        assertEquals("[{tsid=1001.0, tid=acme}, {tsid=1002.0, tid=globex}]", list(call("ITenantScheduleBatchService", "getAppList", alice, "{}")));
        // postStop still answers success, with carol's token although carol gets no menus at IAM.
        assertEquals("{success=true, message=執行成功}", json(call("ITenantScheduleBatchService", "postStop", signIn("carol", "carol-pw"), "{}")).toString());
    }

    /**
     * For replies whose body is a JSON array, which json() cannot read into a Map.
     */
    private static String list(HttpResponse<String> response) {
        return DWGsonProvider.getGson().fromJson(response.body(), List.class).toString();
    }
}
