/*
 * Login by user id and tenant id, marked AllowAnonymous.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

public interface ILoginService extends DWService {

    @AllowAnonymous
    public Object login(String userId, String tenantId) throws Exception;

}
