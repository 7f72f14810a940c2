/*
 * Saved query maintenance and select-window data queries, all marked AllowAnonymous.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;
import com.drarenor.dwapi.dwsys.dao.DWSelectWindowQueryInfo;

public interface IQueryService extends DWService {

    /**
     * getQueryList and getQuery both take a DWQueryInfo.
     */
    @AllowAnonymous
    public Object getQueryList(DWQueryInfo queryInfo) throws Exception;

    @AllowAnonymous
    public Object getQuery(DWQueryInfo queryInfo) throws Exception;

    /**
     * Add, update and delete each take the query as a DWDataSet.
     */
    @AllowAnonymous
    public Object addQuery(DWDataSet queryData) throws Exception;

    @AllowAnonymous
    public Object updateQuery(DWDataSet queryData) throws Exception;

    @AllowAnonymous
    public Object deleteQuery(DWDataSet queryData) throws Exception;

    /**
     * Takes the pageable select-window condition, which carries the table name and the select
     * window id.
     */
    @AllowAnonymous
    public Object queryData(DWSelectWindowQueryInfo queryInfo) throws Exception;
}
