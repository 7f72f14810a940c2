/*
 * System information reads: performance, version, update and install logs, update status, install
 * history and deployment details. All take no argument except getInstallLog, and all are marked
 * AllowAnonymous.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

public interface ISystemInfoService extends DWService {

    @AllowAnonymous
    public Object getPerformance() throws Exception;

    @AllowAnonymous
    public Object getVersion() throws Exception;

    @AllowAnonymous
    public Object getUpdateLog() throws Exception;

    /**
     * The install log is selected by version.
     */
    @AllowAnonymous
    public Object getInstallLog(String version) throws Exception;

    @AllowAnonymous
    public Object getUpdateStatus() throws Exception;

    @AllowAnonymous
    public Object getInstallHistory() throws Exception;

    @AllowAnonymous
    public Object getDeployInformation() throws Exception;
}
