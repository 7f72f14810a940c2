/*
 * Calls the core's own services over HTTP with no outside server involved. These are the health
 * check, system information read from an Update folder, the on-premises update that writes into
 * that folder, and the module's settings read through injected and static helpers. It also checks
 * how the dispatcher binds a call: the overload that a JSON body or query string picks, which
 * wrong calls give 400, and that methods needing a signed-in user give 401 without a valid token.
 * Files written to the Update folder are left in place.
 */
package com.drarenor.dwapi.dwsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.DWTestBase;
import com.drarenor.dwapi.dwsys.util.DWSysConfig;
import com.obnenia.component.rocketmq.api.config.DWRocketMQConfigProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The jobs of the core: health check, system information, the on-premises update, the module's
 * settings; and the dispatcher's binding rules they rest on.
 */
class CoreServicesTest extends DWTestBase {

    /**
     * Relative to the working directory; the tests rely on the program reading and writing its
     * update files in this same folder.
     */
    private static final Path UPDATE = Path.of("..", "Drarenor", "Update");

    @Autowired
    private DWRocketMQConfigProvider rocketMQConfigProvider;

    @Test
    void healthCheckGreetsByNameAndPicksTheOverload() throws Exception {
        assertEquals("\"Hello, Ann\"", call("IHealthCheckingService", "get", null, "{\"name\":\"Ann\"}").body());
        // A blank name counts as no name, and so does a null body.
        assertEquals("\"Hello, Anonymous\"", call("IHealthCheckingService", "get", null, "{\"name\":\" \"}").body());
        assertEquals("\"Hello, Anonymous\"", call("IHealthCheckingService", "get", null, null).body());
        // the standard route takes the method named after the verb, parameters from the query
        assertEquals("\"Hello, Zed\"", send("GET", "/restful/standard/DWSys/IHealthCheckingService?name=Zed", null, null).body());
    }

    @Test
    void wrongCallsAnswer400() throws Exception {
        // Each gives 400: an unknown method, an unknown service, a body that is a JSON array
        // rather than an object, and getInstallLog without the version it needs.
        assertEquals(400, call("IHealthCheckingService", "nothing", null, null).statusCode());
        assertEquals(400, call("INoSuchService", "get", null, null).statusCode());
        assertEquals(400, call("IHealthCheckingService", "get", null, "[1]").statusCode());
        assertEquals(400, call("ISystemInfoService", "getInstallLog", null, "{}").statusCode());
    }

    @Test
    void signInIsNeededWhereTheMethodIsNotAnonymous() throws Exception {
        assertEquals(401, call("IThemeService", "get", null, null).statusCode());
        assertEquals(401, call("IThemeService", "get", "no-such-token", null).statusCode());
        assertEquals(true, json(call("IThemeService", "get", signIn("alice", "alice-pw"), null)).get("success"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void systemInfoReadsTheUpdateFolder() throws Exception {
        Files.createDirectories(UPDATE);
        // getVersion and getUpdateStatus reply without the trailing newline. getUpdateLog ends
        // every line with one, so one\ntwo comes back as one\ntwo\n.
        Files.writeString(UPDATE.resolve("deploy_version.txt"), "2.3.1\n");
        Files.writeString(UPDATE.resolve("updateStatus.txt"), "done\n");
        Files.writeString(UPDATE.resolve("update.log"), "one\ntwo");
        Files.writeString(UPDATE.resolve("Install.log"),
                "{\"installHistory\":[{\"deploy_version\":\"2.3.0\"},{\"deploy_version\":\"2.3.1\",\"by\":\"x\"}]}");
        assertEquals("2.3.1", json(call("ISystemInfoService", "getVersion", null, null)).get("data"));
        assertEquals("done", json(call("ISystemInfoService", "getUpdateStatus", null, null)).get("data"));
        assertEquals("one\ntwo\n", json(call("ISystemInfoService", "getUpdateLog", null, null)).get("data"));
        assertTrue(((String) json(call("ISystemInfoService", "getInstallHistory", null, null)).get("data")).contains("2.3.0"));
        // getInstallLog picks the installHistory entry whose deploy_version equals version and
        // returns it with all its keys. A version not in the history gives success false.
        assertEquals(Map.of("deploy_version", "2.3.1", "by", "x"),
                json(call("ISystemInfoService", "getInstallLog", null, "{\"version\":\"2.3.1\"}")).get("data"));
        assertEquals(false, json(call("ISystemInfoService", "getInstallLog", null, "{\"version\":\"9\"}")).get("success"));
        assertEquals("2.3.1", json(call("ISystemInfoService", "getDeployInformation", null, null)).get("version"));
        Locale locale = Locale.getDefault();
        // The checks below need cpuLoadAvg and memUsage to be digits only under any locale; the
        // default is restored in finally so other tests keep it.
        Locale.setDefault(Locale.GERMANY); // a comma before the decimals
        Map<String, Object> performance;
        try {
            performance = (Map<String, Object>) json(call("ISystemInfoService", "getPerformance", null, null)).get("data");
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(((String) performance.get("cpuLoadAvg")).matches("\\d+"), performance.toString());
        assertTrue(((String) performance.get("memUsage")).matches("\\d+"), performance.toString());
    }

    @Test
    void putUpdateWritesItsFilesAndRunsTheUpdateTask() throws Exception {
        Files.createDirectories(UPDATE);
        // Deleted first, so that the wait below sees only this run's log.
        Files.deleteIfExists(UPDATE.resolve("schtasks.log"));
        String body = "{\"params\":{\"full\":\"Y\"},\"profile\":{\"userId\":\"alice\",\"userName\":\"Alice Chen\"}}";
        // putUpdate replies with its start message before the task has run.
        assertEquals("\"開始進行更新\"", call("IOnPremisesUpdateService", "putUpdate", null, body).body());
        assertEquals("alice", Files.readString(UPDATE.resolve("userId.txt")));
        assertEquals("Alice Chen", Files.readString(UPDATE.resolve("userName.txt")));
        // params is written at the end of UpdateSed.txt in a compact form without quotes:
        // {"full":"Y"} becomes {full:Y}.
        assertTrue(Files.readString(UPDATE.resolve("UpdateSed.txt")).endsWith("{full:Y}"));
        // The task runs in the background, so this waits up to 50 × 100 ms = 5 s for schtasks.log.
        // If the log never appears, readString below throws.
        for (int i = 0; i < 50 && !Files.exists(UPDATE.resolve("schtasks.log")); i++) {
            Thread.sleep(100);
        }
        // The log must hold the /Run /TN arguments, the form that runs a scheduled task by name.
        assertTrue(Files.readString(UPDATE.resolve("schtasks.log")).contains("/Run /TN"));
    }

    @Test
    void settingsAreRead() {
        assertEquals("dwsys", rocketMQConfigProvider.getApplicationProperty("spring.application.name"));
        // A blank key gives an empty string here, while DWSysConfig below gives null for a key it
        // lacks.
        assertEquals("", rocketMQConfigProvider.getApplicationProperty(" "));
        assertEquals("DWSys", DWSysConfig.getValue("module.name"));
        assertNull(DWSysConfig.getValue("no.such.key"));
    }
}
