/*
 * Keeps cron schedules per tenant in dw_schedule and arms them in an in-memory Quartz scheduler;
 * each run is logged to dw_schedule_record. Callers reach the one instance through getInstance,
 * and start(dao) must run first: it stores the DAO that every table method reads through getDao
 * and re-arms the enabled rows, because Quartz keeps nothing between starts. Adding, updating,
 * enabling, recovering and deleting write the table first and then call arm or disarm, so the
 * armed jobs follow the table. While the scheduler field is null, arming does nothing and only the
 * table changes. A fired or manual run goes through run, which calls the job's single-parameter
 * executeJob in the container under the schedule's tenant and then inserts one record row.
 */
package com.drarenor.app.schedule.context;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.schedule.quartz.job.DWScheduleQuartzJob;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * The schedules: kept in dw_schedule (by tenant), armed in a Quartz scheduler held in memory, and
 * armed again from the table when the program starts. A schedule that fires calls its job, a DWJob
 * service of the container, with the schedule's parameters and tenant, and each run is kept in
 * dw_schedule_record.
 */
public final class DWScheduleContext {

    private static final Log log = LogFactory.getLog(DWScheduleContext.class);

    /**
     * Quartz creates Heartbeat itself and passes it no reference to this context, so the job
     * reaches the context through this static instance.
     */
    private static final DWScheduleContext INSTANCE = new DWScheduleContext();

    /**
     * Values for the trigger_type column of a run record; executeJob passes TRIGGER_MANUAL to run.
     */
    public static final String TRIGGER_SCHEDULE = "schedule";

    public static final String TRIGGER_MANUAL = "manual";

    /**
     * run sets STATUS_COMPLETED when the job returns null and STATUS_FAILED when the call throws;
     * any other status comes from the job's own result.
     */
    public static final String STATUS_COMPLETED = "completed";

    public static final String STATUS_FAILED = "failed";

    private static final String TABLE_SCHEDULE = "dw_schedule";

    private static final String TABLE_RECORD = "dw_schedule_record";

    /**
     * fillDefaults puts this module on a schedule whose module name is blank.
     */
    private static final String DEFAULT_MODULE = "DWSys";

    /**
     * The heartbeat's Quartz group. Schedules are grouped by tenant sid instead, and
     * getWorkerConfig skips this group when it counts armed schedules.
     */
    private static final String SYSTEM_GROUP = "DW_SYSTEM";

    /**
     * Appended to the statements that act on the caller's tenant only, which the public comments
     * describe as the caller's tenant's schedules.
     */
    private static final String TAG_TENANT = DWTenantUtils.getTenantTagByColumnName();

    /**
     * The minus form is appended to statements that are not limited to the caller's tenant:
     * start's select, the cross-tenant delete, the record insert that binds tenantsid itself, and
     * the worker-table statements.
     */
    private static final String TAG_NO_TENANT = "-" + TAG_TENANT;

    private static final String SQL_SELECT = "SELECT * FROM dw_schedule WHERE schedule_id = ? " + TAG_TENANT;

    /**
     * Ends in a space so that start can append either the tenant tag alone or "AND worker_id = ? "
     * before the tag.
     */
    private static final String SQL_SELECT_ENABLED = "SELECT * FROM dw_schedule WHERE enable_status = 'Y' ";

    /**
     * recover appends an optional "AND schedule_id = ? " and a tenant tag to this text, so the
     * trailing space is needed.
     */
    private static final String SQL_SELECT_OF_WORKER = "SELECT * FROM dw_schedule WHERE worker_id = ? ";

    /**
     * add binds the eleven placeholders in this column order, ending with tenant_id. DWTenantUtils
     * adds its own tags to the column list and the value list.
     */
    private static final String SQL_INSERT = "INSERT INTO dw_schedule (schedule_id, schedule_name, program_code,"
            + " module_name, job_name, cron_expression, parameter, enable_status, is_off_by_schedule, worker_id,"
            + " tenant_id " + DWTenantUtils.getSqlTenantNameTag() + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
            + DWTenantUtils.getSqlTenantValueTag() + ")";

    /**
     * update binds nine values with schedule_id last. is_off_by_schedule and the tenant columns
     * are not changed here.
     */
    private static final String SQL_UPDATE = "UPDATE dw_schedule SET schedule_name = ?, program_code = ?,"
            + " module_name = ?, job_name = ?, cron_expression = ?, parameter = ?, enable_status = ?, worker_id = ?"
            + " WHERE schedule_id = ? " + TAG_TENANT;

    private static final String SQL_UPDATE_STATUS = "UPDATE dw_schedule SET enable_status = ? WHERE schedule_id = ? "
            + TAG_TENANT;

    private static final String SQL_UPDATE_WORKER = "UPDATE dw_schedule SET worker_id = ? WHERE schedule_id = ? "
            + TAG_TENANT;

    private static final String SQL_DELETE = "DELETE FROM dw_schedule WHERE schedule_id = ? " + TAG_TENANT;

    /**
     * The tenant is bound as a value here, so the caller's tenant does not limit which row is
     * deleted.
     */
    private static final String SQL_DELETE_CROSS_TENANT = "DELETE FROM dw_schedule WHERE schedule_id = ?"
            + " AND tenantsid = ? " + TAG_NO_TENANT;

    /**
     * run binds the values of its record map in insertion order, so the order of that map's puts
     * must match these eleven columns.
     */
    private static final String SQL_INSERT_RECORD = "INSERT INTO dw_schedule_record (schedule_id, module_name,"
            + " job_name, trigger_type, worker_id, start_time, end_time, execute_status, message, message_detail,"
            + " tenantsid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " + TAG_NO_TENANT;

    /**
     * Upsert in MySQL syntax: there is one row per worker_id, and each heartbeat overwrites its
     * role and time.
     */
    private static final String SQL_HEARTBEAT = "INSERT INTO dw_schedule_worker (worker_id, role, last_heartbeat)"
            + " VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE role = VALUES(role), last_heartbeat = VALUES(last_heartbeat) "
            + TAG_NO_TENANT;

    private static final String SQL_DELETE_WORKER = "DELETE FROM dw_schedule_worker WHERE worker_id = ? "
            + TAG_NO_TENANT;

    /**
     * Null before the first start and after stop. arm, disarm, getScheduleTimeInfo and
     * getWorkerConfig each check for null, so while it is null they do nothing or report nothing
     * armed.
     */
    private volatile Scheduler scheduler;

    /**
     * Set by start and never cleared by stop, so table methods keep working after the scheduler
     * stops.
     */
    private volatile DWDao dao;

    private DWScheduleContext() {
    }

    public static DWScheduleContext getInstance() {
        return INSTANCE;
    }

    /**
     * Every table operation goes through here, so all of them fail until start has run once.
     */
    public DWDao getDao() {
        if (dao == null) {
            throw new IllegalStateException("the schedule context has not been started");
        }
        return dao;
    }

    // =================================================================================================================
    // Start and stop
    // =================================================================================================================

    /**
     * Starts the in-memory scheduler and arms the enabled schedules kept in the table: all of them
     * on a standalone node, those of this node otherwise. A worker also tells the database it is alive.
     */
    public synchronized void start(DWDao dao) throws Exception {
        // A second start first shuts down the old scheduler. The old scheduler's armings are
        // dropped and rebuilt from the table below.
        stop();
        this.dao = dao;
        Properties properties = new Properties();
        properties.setProperty("org.quartz.scheduler.instanceName", "DWScheduler");
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        // The RAM store means Quartz persists nothing; dw_schedule is the only lasting copy, which
        // is why start re-arms from it.
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        // This is the dwScheduleThreadCount setting, default "5", and it is the most jobs this
        // scheduler can run at once.
        properties.setProperty("org.quartz.threadPool.threadCount", getThreadCount());
        Scheduler newScheduler = new StdSchedulerFactory(properties).getScheduler();
        // Assigned before the loop because arm returns early while the field is null.
        scheduler = newScheduler;
        // A standalone node arms the enabled schedules of all tenants. Any other node arms only
        // the enabled rows whose worker_id is its own node id.
        List<Map<String, Object>> rows = DistributedScheduleUtils.isStandalone()
                ? dao.select(SQL_SELECT_ENABLED + TAG_NO_TENANT)
                : dao.select(SQL_SELECT_ENABLED + "AND worker_id = ? " + TAG_NO_TENANT,
                        new Object[] { DistributedScheduleUtils.getNodeId() });
        for (Map<String, Object> row : rows) {
            DWScheduleQuartzInfo info = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(row);
            // Each row is armed in its own try, so one row with a bad cron or a job that is gone
            // is logged and skipped while the rest are still armed.
            try {
                arm(info);
            } catch (Exception e) {
                log.error("schedule " + info.getScheduleId() + " of tenant " + info.getTenantSid() + " cannot be armed", e);
            }
        }
        // Only a worker writes heartbeats: the first runs at once, then one every
        // getHeartbeatSeconds seconds, forever.
        if (DistributedScheduleUtils.isWorker()) {
            newScheduler.scheduleJob(JobBuilder.newJob(Heartbeat.class).withIdentity("heartbeat", SYSTEM_GROUP).build(),
                    TriggerBuilder.newTrigger().withIdentity("heartbeat", SYSTEM_GROUP).startNow()
                            .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(DistributedScheduleUtils.getHeartbeatSeconds()))
                            .build());
        }
        // Started last, so nothing fires until every row and the heartbeat are in place.
        newScheduler.start();
        // The count is of rows read, including any that failed to arm.
        log.info(rows.size() + " schedules armed on " + DistributedScheduleUtils.getRole() + " node "
                + DistributedScheduleUtils.getNodeId());
    }

    /**
     * Quartz's plain shutdown does not wait for running jobs. Afterwards the null scheduler makes
     * arm and disarm no-ops while table writes go on.
     */
    public synchronized void stop() throws Exception {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    public boolean isRunning() {
        try {
            // Any error while asking the scheduler is reported as not running.
            return scheduler != null && scheduler.isStarted() && !scheduler.isShutdown();
        } catch (Exception e) {
            return false;
        }
    }

    /** A worker's sign of life in dw_schedule_worker. */
    public static class Heartbeat implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            try {
                // The worker table is not per tenant, hence noTenant. The error is logged and not
                // thrown, so the next beat still comes.
                INSTANCE.getDao().update(noTenant(), SQL_HEARTBEAT, new Object[] { DistributedScheduleUtils.getNodeId(),
                        DistributedScheduleUtils.getRole(), new Timestamp(System.currentTimeMillis()) });
            } catch (Exception e) {
                log.error("the worker heartbeat cannot be written", e);
            }
        }
    }

    // =================================================================================================================
    // Jobs
    // =================================================================================================================

    /**
     * The jobs that schedules can run: the container's services that are DWJobs.
     */
    public List<Map<String, Object>> getAvailableJobList() throws Exception {
        List<Map<String, Object>> jobs = new ArrayList<>();
        DWContainerContext container = DWContainerContext.getInstance();
        // Walks the container's method map of module to service name. Each service whose instance
        // is a DWJob gives one row; for example, module "DWSys" with service "cleanJob" gives
        // {module_name: DWSys, job_name: cleanJob}.
        for (Map.Entry<String, Map<String, List<DWMethod>>> module : container.getMethods().entrySet()) {
            for (String serviceName : module.getValue().keySet()) {
                if (container.getService(module.getKey(), serviceName) instanceof DWJob) {
                    Map<String, Object> job = new LinkedHashMap<>();
                    job.put("module_name", module.getKey());
                    job.put("job_name", serviceName);
                    jobs.add(job);
                }
            }
        }
        return jobs;
    }

    /**
     * Runs the job now, with the caller's tenant, and records the run.
     */
    public Map<String, Object> executeJob(DWScheduleQuartzInfo info) throws Exception {
        // fillDefaults replaces any tenant in info with the caller's. jobMethod makes an unknown
        // job throw to the caller instead of becoming a failed run record.
        fillDefaults(info);
        jobMethod(info);
        return run(info, TRIGGER_MANUAL);
    }

    /**
     * Calls the schedule's job through the container with its parameters and its tenant's profile,
     * and records the run: start, end, status and message of the job's result (a thrown exception
     * is a failed run).
     */
    public Map<String, Object> run(DWScheduleQuartzInfo info, String triggerType) {
        // The profile comes from info, not from the current context, so a run on a Quartz thread
        // still carries the schedule's tenant.
        Map<String, Object> profile = new HashMap<>();
        profile.put(DWTenantUtils.getIAMTenantSidKey(), info.getTenantSid());
        profile.put(DWTenantUtils.getIamTenantIdKey(), info.getTenantId());
        DWJobResult result;
        Date start = new Date();
        try {
            DWDefaultParameters parameters = new DWDefaultParameters();
            // jobMethod guarantees executeJob has exactly one parameter, and that parameter's name
            // takes the whole parameter map. For example, with a parameter named "params" and a
            // parameter map {a: 1}, the call gets {params: {a: 1}}. The map is a copy, and it is
            // empty when the schedule has none.
            parameters.put(jobMethod(info).getParameterInfo().keySet().iterator().next(),
                    info.getParameter() == null ? new HashMap<>() : new HashMap<>(info.getParameter()));
            result = (DWJobResult) DWContainerContext.getInstance().invoke(info.getModuleName(), info.getJobName(),
                    "executeJob", parameters, profile);
            // A job that returns nothing counts as completed, with no message.
            if (result == null) {
                result = new DWJobResult();
                result.setExecuteStatus(STATUS_COMPLETED);
            }
        } catch (Exception e) {
            // Every exception lands here, including a cast failure or a job that is no longer
            // found. When the exception has no message, the class name takes its place.
            log.error("job " + info.getJobName() + " of schedule " + info.getScheduleId() + " failed", e);
            result = new DWJobResult();
            result.setExecuteStatus(STATUS_FAILED);
            result.setMessage(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            result.setMessageDetail(e.toString());
        }
        Date end = new Date();
        // The insertion order here is the binding order of SQL_INSERT_RECORD, because the values
        // are bound by position.
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("schedule_id", info.getScheduleId());
        record.put("module_name", info.getModuleName());
        record.put("job_name", info.getJobName());
        record.put("trigger_type", triggerType);
        record.put("worker_id", DistributedScheduleUtils.getNodeId());
        record.put("start_time", new Timestamp(start.getTime()));
        record.put("end_time", new Timestamp(end.getTime()));
        record.put("execute_status", result.getExecuteStatus());
        record.put("message", result.getMessage());
        record.put("message_detail", result.getMessageDetail());
        record.put("tenantsid", info.getTenantSid());
        try {
            // A failed insert is only logged: the caller still gets the record, but
            // dw_schedule_record has no row for this run.
            getDao().update(noTenant(), SQL_INSERT_RECORD, record.values().toArray());
        } catch (Exception e) {
            log.error("the run of schedule " + info.getScheduleId() + " cannot be recorded", e);
        }
        // The record was bound to SQL with Timestamps; the returned map carries plain Dates
        // instead.
        record.put("start_time", start);
        record.put("end_time", end);
        return record;
    }

    // =================================================================================================================
    // Schedules
    // =================================================================================================================

    public Map<String, Object> addSchedule(DWScheduleQuartzInfo info) throws Exception {
        // List.of rejects a null info with a NullPointerException before any work.
        return add(List.of(info)).get(0);
    }

    public List<Map<String, Object>> addSchedules(List<Map<String, Object>> infos) throws Exception {
        return add(convert(infos));
    }

    public Map<String, Object> updateSchedule(DWScheduleQuartzInfo info) throws Exception {
        // Changes the enable status when one is given, and keeps the schedule on its current
        // worker.
        return update(List.of(info), true, false).get(0);
    }

    public List<Map<String, Object>> updateSchedules(List<Map<String, Object>> infos) throws Exception {
        return update(convert(infos), true, false);
    }

    /**
     * The given enable status is ignored, and the stored one is kept and used to re-arm.
     */
    public Map<String, Object> updateScheduleExcludeEnableStatus(DWScheduleQuartzInfo info) throws Exception {
        return update(List.of(info), false, false).get(0);
    }

    public List<Map<String, Object>> updateSchedulesExcludeEnableStatus(List<Map<String, Object>> infos) throws Exception {
        return update(convert(infos), false, false);
    }

    /**
     * Deletes the caller's tenant's schedules of the ids and disarms them; tells how many there were.
     */
    public int deleteSchedule(List<String> scheduleIds) throws Exception {
        // Ids not held by the caller's tenant are skipped. A repeated id is counted once, since
        // the second find returns null.
        int count = 0;
        for (String scheduleId : requireList(scheduleIds, "scheduleIdList")) {
            DWScheduleQuartzInfo info = find(scheduleId);
            if (info != null) {
                count += getDao().update(SQL_DELETE, new Object[] { scheduleId });
                // The info comes from the stored row, so its tenant sid builds the same job key
                // that arm used.
                disarm(info);
            }
        }
        return count;
    }

    /**
     * Deletes schedules of any tenant: each map names the schedule_id and its tenantsid.
     */
    public int deleteScheduleCrossTenant(List<Map<String, Object>> infos) throws Exception {
        int count = 0;
        // Items are checked one at a time inside the loop, so earlier items are already deleted
        // when a later item without schedule_id or tenantsid throws.
        for (DWScheduleQuartzInfo info : convert(infos)) {
            if (StringUtils.isBlank(info.getScheduleId()) || info.getTenantSid() == null) {
                throw new DWArgumentException("paramMap", "each schedule needs schedule_id and tenantsid");
            }
            count += getDao().update(noTenant(), SQL_DELETE_CROSS_TENANT, new Object[] { info.getScheduleId(), info.getTenantSid() });
            // Disarmed even when no row was deleted; deleting a job key that is not armed is no
            // error.
            disarm(info);
        }
        return count;
    }

    /**
     * Deletes the caller's tenant's schedules that meet the condition.
     */
    public int deleteScheduleByCondition(DWQueryCondition condition) throws Exception {
        if (condition == null) {
            throw new DWArgumentException("condition", "condition is null!");
        }
        // The select returns only schedule_id, and deletion goes through deleteSchedule, which
        // checks each id against the caller's tenant again.
        DWQueryInfo queryInfo = new DWQueryInfo(TABLE_SCHEDULE);
        queryInfo.getCondition().addCondition(condition);
        queryInfo.setSelectFields(List.of("schedule_id"));
        List<String> scheduleIds = new ArrayList<>();
        for (DWDataRow row : getDao().select(queryInfo).getTable(TABLE_SCHEDULE).getRows()) {
            scheduleIds.add((String) row.get("schedule_id"));
        }
        // An empty match returns 0 here, because deleteSchedule rejects an empty list.
        return scheduleIds.isEmpty() ? 0 : deleteSchedule(scheduleIds);
    }

    /**
     * The caller's tenant's schedules as a DWDataSet with the table dw_schedule.
     */
    public DWDataSet getScheduleList(DWPagableQueryInfo queryInfo) throws Exception {
        // on overwrites the table name of the caller's query info.
        return getDao().select(on(TABLE_SCHEDULE, queryInfo));
    }

    public Map<String, Object> getScheduleInfo(String scheduleId) throws Exception {
        // Throws on a blank or unknown id.
        return require(scheduleId).toMap();
    }

    /**
     * The schedules of the ids that the caller's tenant has.
     */
    public List<Map<String, Object>> getScheduleInfos(List<String> scheduleIds) throws Exception {
        // Ids the caller's tenant lacks are skipped; the rest keep the input order.
        List<Map<String, Object>> infos = new ArrayList<>();
        for (String scheduleId : requireList(scheduleIds, "scheduleIds")) {
            DWScheduleQuartzInfo info = find(scheduleId);
            if (info != null) {
                infos.add(info.toMap());
            }
        }
        return infos;
    }

    /**
     * When the schedule fired last (since it was armed) and its coming fire times (none while it
     * is disabled).
     */
    public Map<String, Object> getScheduleTimeInfo(String scheduleId) throws Exception {
        DWScheduleQuartzInfo info = require(scheduleId);
        // The trigger is missing when the schedule is disabled, when its arming failed, or when
        // the scheduler is stopped; the "armed" entry reports this.
        Trigger trigger = scheduler == null ? null : scheduler.getTrigger(triggerKey(info));
        List<Date> nextFireTimes = new ArrayList<>();
        if (trigger != null) {
            // Fire times after the first one come from the stored cron, stepping from the
            // trigger's next fire time. For example, with "0 0 * * * ?" and a next fire at 10:00,
            // the list is 10:00, 11:00, 12:00, 13:00 and 14:00.
            CronExpression cron = new CronExpression(info.getCronExpression());
            // Stops at five times, or earlier when the cron has no later time.
            for (Date time = trigger.getNextFireTime(); time != null && nextFireTimes.size() < 5;
                    time = cron.getNextValidTimeAfter(time)) {
                nextFireTimes.add(time);
            }
        }
        Map<String, Object> timeInfo = new LinkedHashMap<>();
        timeInfo.put("schedule_id", info.getScheduleId());
        timeInfo.put("cron_expression", info.getCronExpression());
        timeInfo.put("enable_status", info.getEnableStatus());
        timeInfo.put("armed", trigger != null);
        timeInfo.put("previous_fire_time", trigger == null ? null : trigger.getPreviousFireTime());
        timeInfo.put("next_fire_times", nextFireTimes);
        return timeInfo;
    }

    /**
     * Enables ("Y": armed) or disables ("N": disarmed) the caller's tenant's schedules of the ids.
     */
    public boolean setScheduleStatus(String status, List<String> scheduleIds) throws Exception {
        // The status is checked before any write. The result is true even when no id matched.
        if (!"Y".equals(status) && !"N".equals(status)) {
            throw new DWArgumentException("status", "status is Y or N: " + status);
        }
        for (String scheduleId : requireList(scheduleIds, "scheduleIdList")) {
            DWScheduleQuartzInfo info = find(scheduleId);
            if (info != null) {
                getDao().update(SQL_UPDATE_STATUS, new Object[] { status, scheduleId });
                info.setEnableStatus(status);
                // arm disarms first, so "N" leaves the schedule unarmed and "Y" arms it again.
                arm(info);
            }
        }
        return true;
    }

    // =================================================================================================================
    // Records
    // =================================================================================================================

    /**
     * The caller's tenant's run records, paged.
     */
    public Object getScheduleRecordList(DWPagableQueryInfo queryInfo) throws Exception {
        // Paged through the DAO with a default operation option.
        return getDao().selectWithPage(on(TABLE_RECORD, queryInfo), new DWDataSetOperationOption());
    }

    /**
     * The first of the caller's tenant's run records that meet the query; null when there is none.
     */
    public Map<String, Object> getScheduleRecordInfo(DWPagableQueryInfo queryInfo) throws Exception {
        DWDataSet dataSet = getDao().select(on(TABLE_RECORD, queryInfo));
        // Only the first row is returned; this method sets no ordering, so which row counts as
        // first is whatever the query says.
        return dataSet.getTable(TABLE_RECORD).getRows().size() == 0 ? null
                : dataSet.getTable(TABLE_RECORD).getRows().get(0).getData();
    }

    // =================================================================================================================
    // Nodes
    // =================================================================================================================

    /**
     * Takes the worker's schedules of the caller's tenant (the one of the id, or all where none is
     * given) onto this node and arms them here; a worker left without schedules is forgotten.
     */
    public List<String> recover(String workerId, String scheduleId) throws Exception {
        if (StringUtils.isBlank(workerId)) {
            throw new DWArgumentException("workerId", "workerId is null!");
        }
        // With a schedule id the text is "... worker_id = ? AND schedule_id = ? " and the tag, and
        // two values are bound; without one, only workerId is bound.
        String sql = SQL_SELECT_OF_WORKER + (StringUtils.isBlank(scheduleId) ? "" : "AND schedule_id = ? ") + TAG_TENANT;
        List<Map<String, Object>> rows = getDao().select(sql,
                StringUtils.isBlank(scheduleId) ? new Object[] { workerId } : new Object[] { workerId, scheduleId });
        // A named schedule that is not found is an error. A worker with no rows for this tenant
        // recovers nothing, but its worker row is still checked below.
        if (rows.isEmpty() && StringUtils.isNotBlank(scheduleId)) {
            throw new DWBusinessException("schedule " + scheduleId + " of worker " + workerId + " not found");
        }
        List<String> recovered = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DWScheduleQuartzInfo info = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(row);
            info.setWorkerId(DistributedScheduleUtils.getNodeId());
            // The table is updated before arming, so a later start on this node selects the
            // schedule by its own worker_id.
            getDao().update(SQL_UPDATE_WORKER, new Object[] { info.getWorkerId(), info.getScheduleId() });
            // Disabled schedules are moved to this node but not armed.
            arm(info);
            recovered.add(info.getScheduleId());
        }
        // The check covers all tenants, so a worker that still holds another tenant's schedules
        // keeps its dw_schedule_worker row.
        if (getDao().select(SQL_SELECT_OF_WORKER + TAG_NO_TENANT, new Object[] { workerId }).isEmpty()) {
            getDao().update(noTenant(), SQL_DELETE_WORKER, new Object[] { workerId });
        }
        return recovered;
    }

    /**
     * Keeps a schedule as a worker held it (added, or updated where the caller's tenant has it)
     * as this node's, and arms it here.
     */
    public Map<String, Object> recoverWorkerData(DWScheduleQuartzInfo info) throws Exception {
        // An existing schedule is updated with its enable status and moved to this node. Otherwise
        // add inserts it with this node as worker, is_off_by_schedule reset to "N" and the enable
        // status defaulting to "Y".
        if (StringUtils.isNotBlank(info.getScheduleId()) && find(info.getScheduleId()) != null) {
            return update(List.of(info), true, true).get(0);
        }
        return add(List.of(info)).get(0);
    }

    /**
     * This node's schedule settings.
     */
    public Map<String, Object> getWorkerConfig() throws Exception {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("role", DistributedScheduleUtils.getRole());
        config.put("worker_id", DistributedScheduleUtils.getNodeId());
        config.put("thread_count", Integer.valueOf(getThreadCount()));
        config.put("heartbeat_seconds", DistributedScheduleUtils.getHeartbeatSeconds());
        config.put("worker_timeout_seconds", DistributedScheduleUtils.getWorkerTimeoutSeconds());
        config.put("running", isRunning());
        int armed = 0;
        if (scheduler != null) {
            for (String group : scheduler.getJobGroupNames()) {
                armed += SYSTEM_GROUP.equals(group) ? 0 : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group)).size();
            }
        }
        config.put("armed_schedules", armed);
        return config;
    }

    // =================================================================================================================
    // Inside
    // =================================================================================================================

    private List<Map<String, Object>> add(List<DWScheduleQuartzInfo> infos) throws Exception {
        // The set catches ids repeated within the batch, and find catches ids the caller's tenant
        // already has.
        Set<String> ids = new HashSet<>();
        for (DWScheduleQuartzInfo info : infos) {
            if (StringUtils.isBlank(info.getScheduleId())) {
                info.setScheduleId(UUID.randomUUID().toString());
            }
            if (!ids.add(info.getScheduleId()) || find(info.getScheduleId()) != null) {
                throw new DWBusinessException("schedule " + info.getScheduleId() + " exists");
            }
            // The tenant in each info is replaced by the caller's before validation.
            fillDefaults(info);
            info.setEnableStatus(StringUtils.defaultIfBlank(info.getEnableStatus(), "Y"));
            info.setIsOffBySchedule("N");
            info.setWorkerId(DistributedScheduleUtils.getNodeId());
            // Every item is checked before the first insert, so one invalid item stops the whole
            // batch before any write.
            validate(info);
        }
        List<Map<String, Object>> added = new ArrayList<>();
        for (DWScheduleQuartzInfo info : infos) {
            getDao().update(SQL_INSERT, new Object[] { info.getScheduleId(), info.getScheduleName(), info.getProgramCode(),
                    info.getModuleName(), info.getJobName(), info.getCronExpression(), parameterText(info),
                    info.getEnableStatus(), info.getIsOffBySchedule(), info.getWorkerId(), info.getTenantId() });
            // Armed right after its own insert, with the worker set to this node above.
            arm(info);
            added.add(info.toMap());
        }
        return added;
    }

    /**
     * Updates the caller's tenant's schedules with the given fields (absent ones stay), the enable
     * status only where asked, and arms them again; taken over to this node where asked.
     */
    private List<Map<String, Object>> update(List<DWScheduleQuartzInfo> infos, boolean withEnableStatus,
            boolean toThisNode) throws Exception {
        List<DWScheduleQuartzInfo> merged = new ArrayList<>();
        for (DWScheduleQuartzInfo info : infos) {
            // require throws for an unknown id before anything in the batch is written.
            DWScheduleQuartzInfo stored = require(info.getScheduleId());
            // Only a null field keeps the stored value, so an empty string overwrites the stored
            // field.
            stored.setScheduleName(info.getScheduleName() == null ? stored.getScheduleName() : info.getScheduleName());
            stored.setProgramCode(info.getProgramCode() == null ? stored.getProgramCode() : info.getProgramCode());
            stored.setModuleName(info.getModuleName() == null ? stored.getModuleName() : info.getModuleName());
            stored.setJobName(info.getJobName() == null ? stored.getJobName() : info.getJobName());
            stored.setCronExpression(info.getCronExpression() == null ? stored.getCronExpression() : info.getCronExpression());
            stored.setParameter(info.getParameter() == null ? stored.getParameter() : info.getParameter());
            if (withEnableStatus && info.getEnableStatus() != null) {
                stored.setEnableStatus(info.getEnableStatus());
            }
            if (toThisNode) {
                stored.setWorkerId(DistributedScheduleUtils.getNodeId());
            }
            // The merged result is validated, so a stored cron that no longer has a next fire time
            // blocks any update to that schedule.
            validate(stored);
            merged.add(stored);
        }
        List<Map<String, Object>> updated = new ArrayList<>();
        for (DWScheduleQuartzInfo info : merged) {
            getDao().update(SQL_UPDATE, new Object[] { info.getScheduleName(), info.getProgramCode(), info.getModuleName(),
                    info.getJobName(), info.getCronExpression(), parameterText(info), info.getEnableStatus(),
                    info.getWorkerId(), info.getScheduleId() });
            // arm replaces the earlier arming, and a status of "N" leaves the schedule unarmed.
            arm(info);
            updated.add(info.toMap());
        }
        return updated;
    }

    /** The caller's tenant and the default module, where the schedule names none. */
    private static void fillDefaults(DWScheduleQuartzInfo info) {
        info.setTenantSid(DWTenantUtils.getCurrentTenantSid());
        // The tenant id comes from the current service profile and becomes null when the profile
        // has none.
        Object tenantId = DWServiceContext.getContext().getProfile().get(DWTenantUtils.getIamTenantIdKey());
        info.setTenantId(tenantId == null ? null : tenantId.toString());
        info.setModuleName(StringUtils.defaultIfBlank(info.getModuleName(), DEFAULT_MODULE));
    }

    private static void validate(DWScheduleQuartzInfo info) throws Exception {
        // Checks run in order: the job, then cron syntax, then a future fire time, then the
        // status. For example, "0 0 0 1 1 ? 2000" is valid syntax but has no next time, so the
        // second cron check rejects it.
        jobMethod(info);
        if (StringUtils.isBlank(info.getCronExpression()) || !CronExpression.isValidExpression(info.getCronExpression())) {
            throw new DWArgumentException("cron_expression", "cron_expression is not valid: " + info.getCronExpression());
        }
        if (new CronExpression(info.getCronExpression()).getNextValidTimeAfter(new Date()) == null) {
            throw new DWArgumentException("cron_expression", "cron_expression never fires again: " + info.getCronExpression());
        }
        if (!"Y".equals(info.getEnableStatus()) && !"N".equals(info.getEnableStatus())) {
            throw new DWArgumentException("enable_status", "enable_status is Y or N: " + info.getEnableStatus());
        }
    }

    /** The job's executeJob, where the job names a DWJob service of the container. */
    private static DWMethod jobMethod(DWScheduleQuartzInfo info) throws Exception {
        if (StringUtils.isBlank(info.getJobName())) {
            throw new DWArgumentException("job_name", "job_name is null!");
        }
        DWContainerContext container = DWContainerContext.getInstance();
        // The lookup is by module and job name, so the module must be filled in first, as
        // fillDefaults does.
        if (!(container.getService(info.getModuleName(), info.getJobName()) instanceof DWJob)) {
            throw new DWArgumentException("job_name", info.getJobName() + " is not a job");
        }
        // Picks the executeJob overload with exactly one parameter. orElseThrow raises
        // NoSuchElementException when the service has none.
        return container.getMethods().get(info.getModuleName()).get(info.getJobName()).stream()
                .filter(method -> method.getMethodName().equals("executeJob") && method.getParameterInfo().size() == 1)
                .findFirst().orElseThrow();
    }

    /** Arms the schedule in Quartz when it is enabled (in place of any earlier arming); disarms it otherwise. */
    private void arm(DWScheduleQuartzInfo info) throws Exception {
        // Quartz refuses to schedule a job key that already exists, so the old job and its
        // triggers are deleted first.
        disarm(info);
        if (scheduler == null || !"Y".equals(info.getEnableStatus())) {
            return;
        }
        JobDetail job = JobBuilder.newJob(DWScheduleQuartzJob.class).withIdentity(jobKey(info)).build();
        job.getJobDataMap().put(DWScheduleQuartzJob.KEY_INFO, info);
        scheduler.scheduleJob(job, TriggerBuilder.newTrigger().withIdentity(triggerKey(info))
                .withSchedule(CronScheduleBuilder.cronSchedule(info.getCronExpression())).build());
    }

    private void disarm(DWScheduleQuartzInfo info) throws Exception {
        if (scheduler != null) {
            // Deleting a key that is not armed returns false and raises nothing.
            scheduler.deleteJob(jobKey(info));
        }
    }

    private static JobKey jobKey(DWScheduleQuartzInfo info) {
        // The name is the schedule id and the group is the tenant sid as text, for example "42",
        // or "null" when absent. The same schedule id in two tenants therefore gets two keys.
        return new JobKey(info.getScheduleId(), String.valueOf(info.getTenantSid()));
    }

    private static TriggerKey triggerKey(DWScheduleQuartzInfo info) {
        // Built from the same parts as the job key, so getScheduleTimeInfo finds the trigger that
        // arm created.
        return new TriggerKey(info.getScheduleId(), String.valueOf(info.getTenantSid()));
    }

    private DWScheduleQuartzInfo find(String scheduleId) throws Exception {
        // Limited to the caller's tenant by SQL_SELECT's tag; only the first row is used.
        List<Map<String, Object>> rows = getDao().select(SQL_SELECT, new Object[] { scheduleId });
        return rows.isEmpty() ? null : DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(rows.get(0));
    }

    private DWScheduleQuartzInfo require(String scheduleId) throws Exception {
        if (StringUtils.isBlank(scheduleId)) {
            throw new DWArgumentException("scheduleId", "schedule_id is null!");
        }
        DWScheduleQuartzInfo info = find(scheduleId);
        if (info == null) {
            throw new DWBusinessException("schedule " + scheduleId + " not found");
        }
        return info;
    }

    private static List<DWScheduleQuartzInfo> convert(List<Map<String, Object>> infos) throws Exception {
        List<DWScheduleQuartzInfo> converted = new ArrayList<>();
        // A null or empty list fails as "paramMap" before any conversion.
        for (Map<String, Object> info : requireList(infos, "paramMap")) {
            converted.add(DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(info));
        }
        return converted;
    }

    /** The query info (a new one where none is given) on the table. */
    private static DWPagableQueryInfo on(String tableName, DWPagableQueryInfo queryInfo) {
        // Sets the table name on the caller's object itself, not on a copy.
        DWPagableQueryInfo info = queryInfo == null ? new DWPagableQueryInfo() : queryInfo;
        info.setTableName(tableName);
        return info;
    }

    private static <T> List<T> requireList(List<T> list, String name) throws DWArgumentException {
        // Both null and empty are refused with the given name in the message.
        if (list == null || list.isEmpty()) {
            throw new DWArgumentException(name, name + " is empty!");
        }
        return list;
    }

    private static String parameterText(DWScheduleQuartzInfo info) {
        // Stored as Gson JSON; a null parameter stays null in the column.
        return info.getParameter() == null ? null : DWGsonProvider.getGson().toJson(info.getParameter());
    }

    private static String getThreadCount() {
        // Kept as text for the Quartz property. getWorkerConfig parses it with Integer.valueOf,
        // which throws on a value that is not a number.
        return DWApplicationConfigUtils.getProperty("dwScheduleThreadCount", "5");
    }

    private static DWDataSetOperationOption noTenant() {
        // Used for statements that bind tenantsid themselves or touch the worker table, so the DAO
        // adds no tenant of its own.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        return option;
    }
}
