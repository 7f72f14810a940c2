/*
 * App release management, all marked AllowAnonymous. Apps are registered, described and disabled
 * by app code. Release versions are installed, published, listed and phased out per app code and
 * version. Tenant- and database-specific views of releases and updates are read by the lookups at
 * the end.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

public interface IReleaseService extends DWService {

    @AllowAnonymous
    public Object getAppCodeList() throws Exception;

    @AllowAnonymous
    public Object addApp(String appCode, String appDesc) throws Exception;

    @AllowAnonymous
    public Object modifyAppDesc(String appCode, String appDesc) throws Exception;

    @AllowAnonymous
    public Object disableApp(String appCode) throws Exception;

    /**
     * Installs a release from a file name and a version.
     */
    @AllowAnonymous
    public Object releaseInstall(String appCode, String fileName, String version) throws Exception;

    /**
     * Same parameter list as releaseInstall, so callers choose between the two by method name, not
     * by overload.
     */
    @AllowAnonymous
    public Object releaseInstallwithFileId(String appCode, String fileName, String version) throws Exception;

    @AllowAnonymous
    public Object publishReleased(String appCode, String version) throws Exception;

    @AllowAnonymous
    public Object getReleased(String appCode) throws Exception;

    @AllowAnonymous
    public Object phaseoutReleased(String appCode, String version) throws Exception;

    /**
     * Tenant-scoped lookups take every argument as a String, so swapped arguments still compile.
     */
    @AllowAnonymous
    public Object getPublishReleased(String appCode, String tenantId, String version) throws Exception;

    @AllowAnonymous
    public Object getSpecificReleased(String appCode, String tenantId, String version, String dbName) throws Exception;

    /**
     * Takes tenantId before appCode, the reverse of getPublishReleased and getSpecificReleased.
     */
    @AllowAnonymous
    public Object getAvailableUpdate(String tenantId, String appCode, String version, String dbName) throws Exception;
}
