/*
 * Exposes schedule management (jobs, schedules, run records and worker recovery) as a service
 * layer over the process-wide DWScheduleContext singleton. Most methods keep the same order of
 * steps: when the node is a higher master or an AP, they first assert, on a higher master only,
 * that no worker is offline, then wrap their arguments under fixed keys, serialize them with
 * fastjson and replace the current request body in DWServiceContext, and only then call the
 * matching context method. A few calls skip this step and pass straight through. The record
 * queries wrap their result with DWServiceResultBuilder, and the program-code list is built on top
 * of getScheduleList.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.dwapi.dwsys.service.IScheduleService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * 排程 Service 實作
 * </pre>
 */
public class ScheduleService implements IScheduleService {
    Log _log = LogFactory.getLog(ScheduleService.class);

    // 取得 Schedule Context
    DWScheduleContext scheduleContext = DWScheduleContext.getInstance();

    // =================================================================================================================
    // Basic Schedule API
    // =================================================================================================================
    @Override
    public Object getAvailableJobList() throws Exception {
        // No role check and no request-body rewrite here; the context's job list is returned as
        // is.
        return scheduleContext.getAvailableJobList();
    }

    /**
     * Example: on a master or AP, an argument of {"a":1} rewrites the request body to
     * {"paramMap":{"a":1}} before the map is converted to a DWScheduleQuartzInfo and run.
     */
    @Override
    public Object executeJob(Map<String, Object> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            // The offline-worker assertion runs before the body is rewritten, so if it throws,
            // neither the request body nor the schedule is touched.
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap",paramMap);
            
            // This replaces the body of the request being served, so anything that reads the
            // request body later in this request sees the wrapped arguments instead of the
            // original payload.
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        // Conversion runs on every node role and after the body rewrite, so a map the converter
        // rejects still leaves the body replaced on a master or AP.
        DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(paramMap);
        return scheduleContext.executeJob(quartzInfo);
    }

    /**
     * Same gate and wrapping as executeJob; the single converted schedule is handed to the
     * context's addSchedule.
     */
    @Override
    public Object addSchedule(Map<String, Object> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap",paramMap);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(paramMap);
        return scheduleContext.addSchedule(quartzInfo);
    }

    /**
     * The list reaches the context unconverted; the body carries the whole list under "paramMap",
     * so [{"a":1},{"a":2}] becomes {"paramMap":[{"a":1},{"a":2}]}.
     */
    @Override
    public Object addSchedules(List<Map<String, Object>> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap",paramMap);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.addSchedules(paramMap);
    }

    /**
     * Single-schedule update: the map is converted to DWScheduleQuartzInfo only after the body has
     * been rewritten.
     */
    @Override
    public Object updateSchedule(Map<String, Object> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap",paramMap);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(paramMap);
        return scheduleContext.updateSchedule(quartzInfo);
    }

    /**
     * List variant of the update; like addSchedules it passes the raw list of maps to the context
     * without converting each entry.
     */
    @Override
    public Object updateSchedules(List<Map<String, Object>> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap",paramMap);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.updateSchedules(paramMap);
    }

    /**
     * Same gate, wrapping and conversion as updateSchedule, but the converted info goes to the
     * context's updateScheduleExcludeEnableStatus.
     */
    @Override
    public Object updateScheduleExcludeEnableStatus(Map<String, Object> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap",paramMap);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(paramMap);
        return scheduleContext.updateScheduleExcludeEnableStatus(quartzInfo);
    }

    /**
     * List form of the previous method; the raw list of maps goes to the context unconverted under
     * the same "paramMap" key.
     */
    @Override
    public Object updateSchedulesExcludeEnableStatus(List<Map<String, Object>> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap",paramMap);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.updateSchedulesExcludeEnableStatus(paramMap);
    }

    /**
     * The key here is "scheduleIdList", so removing ["s1","s2"] writes
     * {"scheduleIdList":["s1","s2"]}; the context method called is deleteSchedule.
     */
    @Override
    public Object removeSchedule(List<String> scheduleIdList) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("scheduleIdList",scheduleIdList);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.deleteSchedule(scheduleIdList);
    }

    /**
     * Makes exactly the same context call as getScheduleList; even this read-only query passes
     * through the offline-worker assertion on a higher master.
     */
    @Override
    public Object getScheduleListByJob(DWPagableQueryInfo param) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("param",param);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.getScheduleList(param);
    }

    /**
     * fastjson serializes the DWPagableQueryInfo through its getters, so the rewritten body under
     * "param" reflects the query's field values at call time. getProgramCodeList also calls this
     * method, so its gate applies there too.
     */
    @Override
    public Object getScheduleList(DWPagableQueryInfo param) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("param",param);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.getScheduleList(param);
    }

    /**
     * A single id is wrapped as {"scheduleId":"s1"} for an id of "s1".
     */
    @Override
    public Object getScheduleInfo(String scheduleId) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("scheduleId",scheduleId);
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.getScheduleInfo(scheduleId);
    }
    
    /**
     * The key is the plural "scheduleIds", not the "scheduleIdList" used by the remove and enable
     * calls, so the body shape differs between them.
     */
    @Override
    public Object getScheduleInfos(List<String> scheduleIds) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("scheduleIds",scheduleIds);
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.getScheduleInfos(scheduleIds);
    }
    
    /**
     * Uses the same "scheduleId" key as getScheduleInfo, but asks the context for timing data
     * instead.
     */
    @Override
    public Object getScheduleTimeInfo(String scheduleId) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("scheduleId", scheduleId);
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.getScheduleTimeInfo(scheduleId);
    }

    /**
     * Enabling is a status write of "Y" on every listed id; the ids are wrapped under
     * "scheduleIdList" as for removal.
     */
    @Override
    public Object enableSchedule(List<String> scheduleIdList) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("scheduleIdList", scheduleIdList);
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.setScheduleStatus("Y", scheduleIdList);
    }

    /**
     * Mirror of enableSchedule that writes status "N"; the gate and body shape are identical.
     */
    @Override
    public Object disableSchedule(List<String> scheduleIdList) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("scheduleIdList", scheduleIdList);
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.setScheduleStatus("N", scheduleIdList);
    }

    // =================================================================================================================
    // Record API
    // =================================================================================================================

    @Override
    public Object getResultList(DWPagableQueryInfo queryInfo) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("param",queryInfo);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        // A null record list is still wrapped, with true and a no-data message; any other result
        // gets the default wrapping.
        Object result = scheduleContext.getScheduleRecordList(queryInfo);

        if (result == null)
            return DWServiceResultBuilder.build(true, "DWDao查詢不到數據", result);
        else
            return DWServiceResultBuilder.build(result);
    }

    /**
     * Same wrapping as getResultList, but for a single record looked up by the query.
     */
    @Override
    public Object getResult(DWPagableQueryInfo queryInfo) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("param",queryInfo);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        Object result = scheduleContext.getScheduleRecordInfo(queryInfo);

        if (result == null)
            return DWServiceResultBuilder.build(true, "DWDao查詢不到數據", result);
        else
            return DWServiceResultBuilder.build(result);
    }

    // =================================================================================================================
    // Extension API
    // =================================================================================================================

    @Override
    public List<String> getProgramCodeList() throws Exception {
        // A single page of Integer.MAX_VALUE rows asks for every schedule at once, and the
        // distinct select keeps only unique program_code values.
        DWPagableQueryInfo pagableQueryInfo = new DWPagableQueryInfo();
        pagableQueryInfo.setPageNumber(1);
        pagableQueryInfo.setPageSize(Integer.MAX_VALUE);
        // set field distinct & select
        pagableQueryInfo.setDistinct(true).setSelectFields(new String[]{"program_code"});

        // This goes through this class's own getScheduleList, so on a master or AP it also
        // rewrites the request body and may hit the offline-worker assertion.
        Object queryResult = getScheduleList(pagableQueryInfo);

        // The result must be a DWDataSet with a "dw_schedule" table, otherwise the cast or the
        // lookup fails. Rows whose program_code is null are dropped and the rest converted with
        // toString, so distinct values "A", null and "B" give ["A","B"].
        return ((DWDataSet) queryResult).getTable("dw_schedule").getRows().
                stream().
                filter(row -> row.get("program_code") != null).
                map(row -> row.get("program_code").toString()).
                collect(Collectors.toList());
    }
    
    /**
     * Both ids go into the body; JSON.toJSON(...).toString() yields the JSON text through an
     * intermediate fastjson object rather than toJSONString. The context receives (workerId,
     * scheduleId) in the same order as this method's parameters.
     */
    @Override
    public Object recover(String workerId, String scheduleId) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("scheduleId",scheduleId);
            params.put("workerId",workerId);

            DWServiceContext.getContext().setRequestBody(JSON.toJSON(params).toString());
        }
        
        return scheduleContext.recover(workerId,scheduleId);
    }
    
    /**
     * Wraps and converts the map like executeJob, then hands the DWScheduleQuartzInfo to the
     * context's recoverWorkerData.
     */
    @Override
    public Object recoverWorkerData(Map<String, Object> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap",paramMap);
            
            DWServiceContext.getContext().setRequestBody(JSON.toJSON(params).toString());
        }
        DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(paramMap);
        return scheduleContext.recoverWorkerData(quartzInfo);
    }

    /**
     * Returned straight from the context with no role check and no body rewrite, like
     * getAvailableJobList.
     */
    @Override
    public Object getWorkerConfig() throws Exception{
        return scheduleContext.getWorkerConfig();
    }
    
    /**
     * The list of maps goes to deleteScheduleCrossTenant unconverted, wrapped under "paramMap" in
     * the body.
     */
    @Override
    public Object removeScheduleCrossTenant(List<Map<String, Object>> paramMap) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("paramMap", paramMap);
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.deleteScheduleCrossTenant(paramMap);
    }
    
    /**
     * The DWQueryCondition is serialized under "condition" and then passed as is to the context's
     * deleteScheduleByCondition.
     */
    @Override
    public Object removeScheduleByCondition(DWQueryCondition condition) throws Exception {
        //update requestBody
        if(DistributedScheduleUtils.isHigherMaster() || DistributedScheduleUtils.isAp()){
            if (DistributedScheduleUtils.isHigherMaster()) {
                // master 一旦有離線 worker , 不允許任意更改排程設定
                DistributedScheduleUtils.assertHaveNoOfflineWorkers();
            }
            Map<String,Object> params = new HashMap<>();
            params.put("condition", condition);
            DWServiceContext.getContext().setRequestBody(JSON.toJSONString(params));
        }
        return scheduleContext.deleteScheduleByCondition(condition);
    }
}
