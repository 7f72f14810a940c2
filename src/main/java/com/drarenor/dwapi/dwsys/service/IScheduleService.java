/*
 * Schedule management. It lists available jobs and runs a job once. It adds, updates, enables,
 * disables and removes tenant schedules, reads results, and recovers work. Most write operations
 * come in a single-map form and a list form.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

public interface IScheduleService extends DWService {

    public Object getAvailableJobList() throws Exception;

    public Object executeJob(Map<String, Object> param) throws Exception;

    /**
     * Each add or update has a plural twin taking a list of the same maps.
     */
    public Object addSchedule(Map<String, Object> scheduleParam) throws Exception;

    public Object addSchedules(List<Map<String, Object>> scheduleParams) throws Exception;

    public Object updateSchedule(Map<String, Object> scheduleParam) throws Exception;

    public Object updateSchedules(List<Map<String, Object>> scheduleParams) throws Exception;

    /**
     * These variants are named to leave the enable status out of the update; see the
     * implementation for which field is skipped.
     */
    public Object updateScheduleExcludeEnableStatus(Map<String, Object> scheduleParam) throws Exception;

    public Object updateSchedulesExcludeEnableStatus(List<Map<String, Object>> scheduleParams) throws Exception;

    /**
     * Both schedule lists take a pageable query info; the ByJob form is named for filtering by
     * job.
     */
    public Object getScheduleListByJob(DWPagableQueryInfo queryInfo) throws Exception;

    public Object getScheduleList(DWPagableQueryInfo queryInfo) throws Exception;

    public Object getScheduleInfo(String tenantJobId) throws Exception;

    public Object getScheduleInfos(List<String> tenantJobIds) throws Exception;

    public Object getScheduleTimeInfo(String tenantJobId) throws Exception;

    /**
     * Enable, disable and remove act on a list of tenant job ids.
     */
    public Object enableSchedule(List<String> tenantJobIds) throws Exception;

    public Object disableSchedule(List<String> tenantJobIds) throws Exception;

    public Object removeSchedule(List<String> tenantJobIds) throws Exception;

    /**
     * Removes schedules that match a query condition instead of ids.
     */
    public Object removeScheduleByCondition(DWQueryCondition queryCondition) throws Exception;

    /**
     * The only remove that crosses tenants, taking maps of tenant job id info rather than bare
     * ids; marked AllowAnonymous.
     */
    @AllowAnonymous
    public Object removeScheduleCrossTenant(List<Map<String, Object>> tenantJobIdInfos) throws Exception;

    public Object getResultList(DWPagableQueryInfo queryInfo) throws Exception;

    public Object getResult(DWPagableQueryInfo queryInfo) throws Exception;

    public List<String> getProgramCodeList() throws Exception;

    /**
     * Recovery is addressed by a server id and a tenant id.
     */
    public Object recover(String serverId, String tenantId) throws Exception;

    public Object recoverWorkerData(Map<String, Object> data) throws Exception;

    /**
     * Returns worker configuration; marked AllowAnonymous.
     */
    @AllowAnonymous
    public Object getWorkerConfig() throws Exception;
}
