/*
 * Declares a service whose two calls, both marked for anonymous access, return module information
 * either wrapped in a RequestHelperResult with an info map or as a bare list.
 */
package com.drarenor.app.requesthelper.service;

import com.drarenor.app.requesthelper.service.pojo.ModuleInfo;
import com.drarenor.app.requesthelper.service.pojo.RequestHelperResult;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import java.util.List;

public interface IModuleInfoService extends DWService {

    @AllowAnonymous
    RequestHelperResult<List<ModuleInfo>> getModuleInfos() throws Exception;

    @AllowAnonymous
    List<ModuleInfo> getModuleInfos2() throws Exception;
}
