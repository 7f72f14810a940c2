/*
 * Returns information through a no-argument getInfo call.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

public interface IUserService extends DWService {

    public Object getInfo() throws Exception;
}
