/*
 * Log and trace records. Each record kind has post, paged get, count and delete methods. Reads
 * take a pageable query info, while count and delete take a bare query condition.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.service.DWService;

import java.util.Map;

public interface ILogService extends DWService {

    public Object post(Object inputData) throws Exception;

    public Object get(DWPagableQueryInfo queryInfo) throws Exception;

    public Object getCount(DWQueryCondition queryCondition) throws Exception;

    public Object delete(DWQueryCondition queryCondition) throws Exception;

    /**
     * Records one trace, with tenant and user, a trace id, source and target table names, an
     * action, and a free-form parameter map.
     */
    public Object postTrace(String tenantId, String userId, String traceId, String fromTableName, String toTableName, String action, Map<String, Object> params) throws Exception;

    /**
     * getTraceCount and deleteTrace take the same condition type as getCount and delete.
     */
    public Object getTrace(DWPagableQueryInfo queryInfo) throws Exception;

    public Object getTraceCount(DWQueryCondition queryCondition) throws Exception;

    public Object deleteTrace(DWQueryCondition queryCondition) throws Exception;

}
