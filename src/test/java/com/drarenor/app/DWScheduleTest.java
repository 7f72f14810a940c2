/*
 * Runs the schedule services over HTTP and checks their effects directly in the dw_schedule,
 * dw_schedule_record and dw_schedule_worker tables. Before each test the tables are emptied, the
 * schedule context is restarted on the dw-dao DAO and alice signs in, so every test starts with
 * nothing armed. ok and fail wrap the base class's call, asserting 200 or 400; add builds a
 * schedule's JSON, runs counts its records and armed asks getScheduleTimeInfo whether the schedule
 * is live. Restarting the context inside a test shows which state is rebuilt from the stored rows.
 */
package com.drarenor.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.schedule.context.DWScheduleContext;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The schedule jobs through the dispatcher, and the rules they rest on: arming and firing (also
 * after a restart), enable and pause, tenants, the master's refusal while a worker is offline,
 * and the tenant batch stop and start.
 */
@SuppressWarnings("unchecked")
class DWScheduleTest extends DWTestBase {

    /**
     * Used to read and set rows behind the services' back.
     */
    @Autowired
    JdbcTemplate jdbc;

    /**
     * The DAO the schedule context is restarted on.
     */
    @Autowired
    @Qualifier("dw-dao")
    DWDao dao;

    /**
     * Alice's token, refreshed before each test.
     */
    String alice;

    @BeforeEach
    void clean() throws Exception {
        // Emptying before start means start finds no rows and arms nothing from an earlier test.
        for (String table : List.of("dw_schedule", "dw_schedule_record", "dw_schedule_worker")) {
            jdbc.update("delete from " + table);
        }
        DWScheduleContext.getInstance().start(dao);
        alice = signIn("alice", "alice-pw");
    }

    <T> T ok(String token, String method, String body) throws Exception {
        // Names starting with "post" (postStop, postStart) go to the tenant batch service; all
        // others to IScheduleService.
        HttpResponse<String> response = call(method.startsWith("post") ? "ITenantScheduleBatchService" : "IScheduleService",
                method, token, body);
        assertEquals(200, response.statusCode(), response.body());
        // Parsed as Object, so JSON numbers come back as Double, hence comparisons against 1.0.
        return (T) DWGsonProvider.getGson().fromJson(response.body(), Object.class);
    }

    String fail(String token, String method, String body) throws Exception {
        HttpResponse<String> response = call("IScheduleService", method, token, body);
        assertEquals(400, response.statusCode(), response.body());
        // Returns the message field of the 400 answer.
        return (String) json(response).get("message");
    }

    /**
     * For example add("u1", "0 0 3 * * ?", "Y") gives program_code "P-u1", job ICheckJob and
     * parameter {"p1":1}.
     */
    String add(String id, String cron, String status) {
        return "{\"schedule_id\":\"" + id + "\",\"program_code\":\"P-" + id + "\",\"job_name\":\"ICheckJob\","
                + "\"cron_expression\":\"" + cron + "\",\"enable_status\":\"" + status + "\",\"parameter\":{\"p1\":1}}";
    }

    long runs(String scheduleId) {
        return jdbc.queryForObject("select count(*) from dw_schedule_record where schedule_id = ?", Long.class, scheduleId);
    }

    /**
     * True when the schedule is live in the scheduler, independent of its stored status.
     */
    boolean armed(String scheduleId) throws Exception {
        return (Boolean) ((Map<String, Object>) ok(alice, "getScheduleTimeInfo", "{\"scheduleId\":\"" + scheduleId + "\"}")).get("armed");
    }

    @Test
    void jobsRunNowAndAreRecorded() throws Exception {
        // ICheckJob in DWSys is the only job offered.
        assertEquals(List.of(Map.of("module_name", "DWSys", "job_name", "ICheckJob")), ok(alice, "getAvailableJobList", "{}"));
        // A manual run finishes within the call and is recorded with trigger_type manual, which
        // getResult finds below.
        Map<String, Object> run = ok(alice, "executeJob", "{\"paramMap\":{\"job_name\":\"ICheckJob\",\"parameter\":{\"p1\":\"a\"}}}");
        assertEquals("completed", run.get("execute_status"));
        // A service that is not a job is refused with 400.
        assertEquals("IMenuService is not a job", fail(alice, "executeJob", "{\"paramMap\":{\"job_name\":\"IMenuService\"}}"));
        Map<String, Object> found = ok(alice, "getResult", "{\"queryInfo\":{\"condition\":{\"items\":[{\"name\":\"trigger_type\",\"values\":[\"manual\"]}]}}}");
        assertEquals("success", ((Map<String, Object>) found.get("data")).get("message"));
        Map<String, Object> none = ok(alice, "getResult", "{\"queryInfo\":{\"condition\":{\"items\":[{\"name\":\"schedule_id\",\"values\":[\"x\"]}]}}}");
        // No match still answers 200, with a no-data message instead of data.
        assertEquals("DWDao查詢不到數據", none.get("message"));
        Map<String, Object> list = ok(alice, "getResultList", "{\"queryInfo\":{\"pageNumber\":1,\"pageSize\":5}}");
        // One record: the manual run above.
        assertEquals(1.0, ((Map<String, Object>) list.get("data")).get("rowCount"));
    }

    @Test
    void scheduleFiresIsPausedAndArmedAgainAfterARestart() throws Exception {
        // Fires every second.
        ok(alice, "addSchedule", "{\"paramMap\":" + add("f1", "0/1 * * * * ?", "Y") + "}");
        // Polls at most 50 times 100 ms, five seconds, for the first run.
        for (int i = 0; i < 50 && runs("f1") == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(runs("f1") > 0);
        // The scheduled record completed under tenant 1001, alice's, and its end is not before its
        // start.
        assertEquals("completed1001", jdbc.queryForObject("select concat(execute_status, tenantsid) from dw_schedule_record"
                + " where schedule_id = 'f1' and trigger_type = 'schedule' and end_time >= start_time limit 1", String.class));
        Map<String, Object> time = ok(alice, "getScheduleTimeInfo", "{\"scheduleId\":\"f1\"}");
        // getScheduleTimeInfo lists the next five fire times.
        assertEquals(5, ((List<Object>) time.get("next_fire_times")).size());
        assertEquals(true, ok(alice, "disableSchedule", "{\"scheduleIdList\":[\"f1\"]}"));
        long paused = runs("f1");
        // 2.2 s spans at least two fire times, so an unchanged count proves the pause.
        Thread.sleep(2200);
        assertEquals(paused, runs("f1"));
        assertTrue(!armed("f1"));
        // A restart reads the stored status: the disabled schedule stays unarmed, and once enabled
        // the next restart arms it.
        DWScheduleContext.getInstance().start(dao);
        assertTrue(!armed("f1"));
        ok(alice, "enableSchedule", "{\"scheduleIdList\":[\"f1\"]}");
        DWScheduleContext.getInstance().start(dao);
        assertTrue(armed("f1"));
    }

    @Test
    void schedulesAreAddedUpdatedListedAndRemoved() throws Exception {
        ok(alice, "addSchedules", "{\"paramMap\":[" + add("u1", "0 0 3 * * ?", "Y") + "," + add("u2", "0 0 4 * * ?", "N") + "]}");
        // Schedule ids are unique within a tenant.
        assertEquals("schedule u1 exists", fail(alice, "addSchedule", "{\"paramMap\":" + add("u1", "0 0 3 * * ?", "Y") + "}"));
        // An unparseable cron is refused with a message starting with cron_expression.
        assertTrue(fail(alice, "addSchedule", "{\"paramMap\":" + add("u3", "daily", "Y") + "}").startsWith("cron_expression"));
        // This update ignores enable_status: u1 keeps Y and its program code while its cron
        // changes, so it stays armed.
        Map<String, Object> kept = ok(alice, "updateScheduleExcludeEnableStatus",
                "{\"paramMap\":{\"schedule_id\":\"u1\",\"enable_status\":\"N\",\"cron_expression\":\"0 0 5 * * ?\"}}");
        assertEquals(List.of("Y", "0 0 5 * * ?", "P-u1"), List.of(kept.get("enable_status"), kept.get("cron_expression"), kept.get("program_code")));
        assertTrue(armed("u1"));
        // The plain update applies N and disarms u1.
        ok(alice, "updateSchedule", "{\"paramMap\":{\"schedule_id\":\"u1\",\"enable_status\":\"N\"}}");
        assertTrue(!armed("u1"));
        ok(alice, "updateSchedules", "{\"paramMap\":[{\"schedule_id\":\"u2\",\"enable_status\":\"Y\"}]}");
        // Enabled by the plain batch update, u2 keeps Y because the excluding variant ignores its
        // N.
        ok(alice, "updateSchedulesExcludeEnableStatus", "{\"paramMap\":[{\"schedule_id\":\"u2\",\"enable_status\":\"N\"}]}");
        assertTrue(armed("u2"));
        assertEquals("schedule zz not found", fail(alice, "updateSchedule", "{\"paramMap\":{\"schedule_id\":\"zz\"}}"));
        assertEquals(List.of("P-u1", "P-u2"), ok(alice, "getProgramCodeList", "{}"));
        // Page 2 of size 1 ordered by schedule_id holds the second row, u2.
        Map<String, Object> list = ok(alice, "getScheduleListByJob", "{\"param\":{\"pageNumber\":2,\"pageSize\":1,"
                + "\"orderfields\":[{\"name\":\"schedule_id\"}],\"condition\":{\"items\":[{\"name\":\"job_name\",\"values\":[\"ICheckJob\"]}]}}}");
        assertEquals("u2", ((Map<String, Object>) ((List<Object>) list.get("dw_schedule")).get(0)).get("schedule_id"));
        // The unknown id zz is skipped.
        assertEquals(2, ((List<Object>) ok(alice, "getScheduleInfos", "{\"scheduleIds\":[\"u1\",\"u2\",\"zz\"]}")).size());
        assertEquals(Map.of("p1", 1.0), ((Map<String, Object>) ok(alice, "getScheduleInfo", "{\"scheduleId\":\"u2\"}")).get("parameter"));
        assertEquals(1.0, ok(alice, "removeScheduleByCondition", "{\"condition\":{\"items\":[{\"name\":\"program_code\",\"values\":[\"P-u1\"]}]}}"));
        // The count covers only schedules actually removed, so zz adds nothing.
        assertEquals(1.0, ok(alice, "removeSchedule", "{\"scheduleIdList\":[\"u2\",\"zz\"]}"));
        // Needs no token; nothing stays armed once both schedules are removed.
        assertEquals(0, ((Number) ((Map<String, Object>) ok(null, "getWorkerConfig", "{}")).get("armed_schedules")).intValue());
    }

    @Test
    void schedulesBelongToTheirTenant() throws Exception {
        // Carol's tenant may reuse id t1, and each tenant sees only its own.
        String carol = signIn("carol", "carol-pw");
        ok(alice, "addSchedule", "{\"paramMap\":" + add("t1", "0 0 3 * * ?", "Y") + "}");
        ok(carol, "addSchedule", "{\"paramMap\":" + add("t1", "0 0 4 * * ?", "Y") + "}");
        assertEquals("0 0 3 * * ?", ((Map<String, Object>) ok(alice, "getScheduleInfo", "{\"scheduleId\":\"t1\"}")).get("cron_expression"));
        ok(carol, "removeSchedule", "{\"scheduleIdList\":[\"t1\"]}");
        assertEquals("schedule t1 not found", fail(carol, "getScheduleInfo", "{\"scheduleId\":\"t1\"}"));
        // Carol's removal leaves alice's t1 armed.
        assertTrue(armed("t1"));
        // Cross-tenant removal takes schedule_id and tenantsid pairs and needs no token.
        assertEquals(1.0, ok(null, "removeScheduleCrossTenant", "{\"paramMap\":[{\"schedule_id\":\"t1\",\"tenantsid\":1001}]}"));
        assertEquals(List.of(), ((Map<String, Object>) ok(alice, "getScheduleList", "{\"param\":{}}")).get("dw_schedule"));
    }

    @Test
    void tenantBatchStopsAndStartsTheEnabledSchedules() throws Exception {
        ok(alice, "addSchedules", "{\"paramMap\":[" + add("b1", "0 0 3 * * ?", "Y") + "," + add("b2", "0 0 4 * * ?", "N") + "]}");
        // Per tenant, scheduleCount is how many enabled schedules were stopped: 1 for 1001, 0 for
        // 1002; ".0" is stripped from the Double values.
        Map<String, Object> stopped = ok(alice, "postStop", "{\"params\":{\"tenantSid\":[1001,1002]}}");
        assertEquals("[{tenantSid=1001, ScheduleStopStatus=true, scheduleCount=1}, {tenantSid=1002, ScheduleStopStatus=true, scheduleCount=0}]",
                stopped.get("data").toString().replace(".0", ""));
        // Rows read id, enable_status, is_off_by_schedule: b1 became N with the flag Y, while b2,
        // already N, is untouched.
        assertEquals(List.of("b1NY", "b2NN"), jdbc.queryForList("select concat(schedule_id, enable_status, is_off_by_schedule)"
                + " from dw_schedule order by schedule_id", String.class));
        assertTrue(!armed("b1"));
        // Start re-enables only flagged schedules, so b1 returns to Y and N while b2 stays off.
        ok(alice, "postStart", "{\"params\":{\"tenantSid\":[1001]}}");
        assertEquals(List.of("b1YN", "b2NN"), jdbc.queryForList("select concat(schedule_id, enable_status, is_off_by_schedule)"
                + " from dw_schedule order by schedule_id", String.class));
        assertTrue(armed("b1"));
        // Null params still answer 200, with a message field instead of data.
        assertEquals("傳入參數不可為空", ((Map<String, Object>) ok(alice, "postStart", "{\"params\":null}")).get("message"));
    }

    @Test
    void masterRefusesChangesWhileAWorkerIsOfflineAndRecoverTakesItsSchedules() throws Exception {
        ok(alice, "addSchedule", "{\"paramMap\":" + add("r1", "0 0 3 * * ?", "Y") + "}");
        // Hands r1 to worker w9, whose row carries a timestamp an hour old, so w9 counts as
        // offline.
        jdbc.update("update dw_schedule set worker_id = 'w9'");
        jdbc.update("insert into dw_schedule_worker values ('w9', 'worker', now() - interval 1 hour)");
        // Cleared in finally so no later test runs as master.
        System.setProperty("dwScheduleRole", "master");
        try {
            assertEquals("schedules cannot be changed while workers are offline: w9",
                    fail(alice, "disableSchedule", "{\"scheduleIdList\":[\"r1\"]}"));
            assertEquals("master", ((Map<String, Object>) ok(null, "getWorkerConfig", "{}")).get("role"));
        } finally {
            System.clearProperty("dwScheduleRole");
        }
        // An empty scheduleId recovers all of w9's schedules: it returns their ids, deletes the
        // worker row and arms them here.
        assertEquals(List.of("r1"), ok(alice, "recover", "{\"workerId\":\"w9\",\"scheduleId\":\"\"}"));
        assertEquals(0L, jdbc.queryForObject("select count(*) from dw_schedule_worker", Long.class));
        assertTrue(armed("r1"));
        // The new schedule is assigned to this instance's worker_id.
        Map<String, Object> taken = ok(alice, "recoverWorkerData", "{\"paramMap\":" + add("r2", "0 0 6 * * ?", "Y") + "}");
        assertEquals(DWScheduleContext.getInstance().getWorkerConfig().get("worker_id"), taken.get("worker_id"));
    }
}
