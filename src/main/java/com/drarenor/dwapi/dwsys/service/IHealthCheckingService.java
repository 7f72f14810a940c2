/*
 * Health checks, either for one DAP id or with no argument; both carry AllowAnonymous.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

public interface IHealthCheckingService extends DWService {

    @AllowAnonymous
    public Object get(String dapId) throws Exception;

    @AllowAnonymous
    public Object get() throws Exception;
}
