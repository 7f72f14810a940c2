/*
 * Holds one schedule as a mutable bean that moves between two forms. DWScheduleCastUtils builds it
 * from a dw_schedule row or a call body given as a map. toMap turns it back into that map. The
 * Quartz job reads it from its job data map and hands it to the schedule context's run. A round
 * trip keeps every field, because the parameter map passes through as it is and tenantSid goes
 * from Long to digits and back to Long.
 */
package com.drarenor.app.schedule.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A schedule: the job it runs (a DWJob service of a module), when (a Quartz cron expression), its
 * parameters and enable status, and the tenant and node it belongs to. As a map its keys are the
 * columns of dw_schedule.
 */
public class DWScheduleQuartzInfo {

    private String scheduleId;

    private String scheduleName;

    private String programCode;

    private String moduleName;

    private String jobName;

    private String cronExpression;

    /**
     * May be null when the source map had no parameter or held blank JSON text for it.
     */
    private Map<String, Object> parameter;

    private String enableStatus;

    private String isOffBySchedule;

    /**
     * Kept as text; DWScheduleCastUtils writes a whole number given here as its digits, e.g. 3.0
     * becomes "3".
     */
    private String workerId;

    /**
     * A Long, parsed from the map's value by Long.valueOf; its column key is "tenantsid", while
     * the tenant id goes under "tenant_id".
     */
    private Long tenantSid;

    private String tenantId;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getProgramCode() {
        return programCode;
    }

    public void setProgramCode(String programCode) {
        this.programCode = programCode;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    public String getEnableStatus() {
        return enableStatus;
    }

    public void setEnableStatus(String enableStatus) {
        this.enableStatus = enableStatus;
    }

    public String getIsOffBySchedule() {
        return isOffBySchedule;
    }

    public void setIsOffBySchedule(String isOffBySchedule) {
        this.isOffBySchedule = isOffBySchedule;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    public Long getTenantSid() {
        return tenantSid;
    }

    public void setTenantSid(Long tenantSid) {
        this.tenantSid = tenantSid;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * The schedule by the column names of dw_schedule.
     */
    public Map<String, Object> toMap() {
        // The LinkedHashMap keeps the column order below, and every key is written even when its
        // field is null.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("schedule_id", scheduleId);
        map.put("schedule_name", scheduleName);
        map.put("program_code", programCode);
        map.put("module_name", moduleName);
        map.put("job_name", jobName);
        map.put("cron_expression", cronExpression);
        // Put as a map, not as JSON text; the cast utility accepts either form when reading it
        // back.
        map.put("parameter", parameter);
        map.put("enable_status", enableStatus);
        map.put("is_off_by_schedule", isOffBySchedule);
        map.put("worker_id", workerId);
        // Spelled without an underscore, unlike the other keys, and read back under the same
        // spelling.
        map.put("tenantsid", tenantSid);
        map.put("tenant_id", tenantId);
        return map;
    }
}
