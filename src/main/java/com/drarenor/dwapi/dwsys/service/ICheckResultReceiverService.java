/*
 * Receives check results as a DWDataSet and pages DAP status by DAP and check date; both methods
 * carry the AllowAnonymous marker.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import java.util.Date;

public interface ICheckResultReceiverService extends DWService {

    @AllowAnonymous
    public Object post(DWDataSet dataSet) throws Exception;

    /**
     * pageIndex and pageSize are plain ints; their base and bounds are set by the implementation.
     */
    @AllowAnonymous
    public Object getDapStatus(String dap, Date checkDate, int pageIndex, int pageSize) throws Exception;

}
