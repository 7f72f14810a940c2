/*
 * Returns a DWServiceResult for a cross-tenant service info query; marked AllowAnonymous.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;

public interface IServiceInfoService extends DWService {

    @AllowAnonymous
    public DWServiceResult getCrossTenant() throws Exception;
}
