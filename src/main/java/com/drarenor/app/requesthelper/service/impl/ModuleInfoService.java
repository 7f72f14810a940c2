/*
 * Describes what the server offers. getModuleInfos() wraps the module tree from getModuleInfos2()
 * together with the application name, port, context path and the two request paths read from the
 * Spring Environment. getModuleInfos2() walks the container's methods by module and service,
 * listing every method and then, per service, one standard RESTful entry for each HTTP verb that a
 * method is named after.
 */
package com.drarenor.app.requesthelper.service.impl;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.requesthelper.service.IModuleInfoService;
import com.drarenor.app.requesthelper.service.pojo.MethodInfo;
import com.drarenor.app.requesthelper.service.pojo.ModuleInfo;
import com.drarenor.app.requesthelper.service.pojo.RequestHelperResult;
import com.drarenor.app.requesthelper.service.pojo.ServiceInfo;
import com.drarenor.app.requesthelper.service.pojo.StandardRestfulMethodInfo;
import com.drarenor.app.requesthelper.service.util.PathUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * The request helper (module RequestHelper): the modules, services and methods the container
 * holds, with their signatures, for those who write calls to this server.
 */
public class ModuleInfoService implements IModuleInfoService {

    /** The methods that /restful/standard answers, by HTTP verb. */
    private static final List<String> STANDARD_VERBS = List.of("get", "post", "put", "delete");

    @Autowired
    private Environment environment;

    @Override
    public RequestHelperResult<List<ModuleInfo>> getModuleInfos() throws Exception {
        // Without a configured context path, an empty prefix is passed to PathUtils.concatPath for
        // both request paths.
        String contextPath = environment.getProperty("server.servlet.context-path", "");
        Map<String, Object> infos = new LinkedHashMap<>();
        infos.put("name", environment.getProperty("spring.application.name"));
        infos.put("port", environment.getProperty("local.server.port"));
        infos.put("contextPath", contextPath);
        infos.put("servicePath", PathUtils.concatPath(contextPath, "restful/service"));
        infos.put("standardPath", PathUtils.concatPath(contextPath, "restful/standard"));
        RequestHelperResult<List<ModuleInfo>> result = new RequestHelperResult<>();
        result.setInfo(infos);
        result.setData(getModuleInfos2());
        return result;
    }

    @Override
    public List<ModuleInfo> getModuleInfos2() throws Exception {
        List<ModuleInfo> modules = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<DWMethod>>> module : DWContainerContext.getInstance().getMethods().entrySet()) {
            ModuleInfo moduleInfo = new ModuleInfo(module.getKey());
            for (Map.Entry<String, List<DWMethod>> service : module.getValue().entrySet()) {
                ServiceInfo serviceInfo = new ServiceInfo(service.getKey());
                // Keyed by verb in first-seen order, so each verb yields at most one standard
                // entry per service.
                Map<String, DWMethod> verbMethods = new LinkedHashMap<>();
                for (DWMethod method : service.getValue()) {
                    serviceInfo.addMethodInfo(new MethodInfo(method));
                    if (STANDARD_VERBS.contains(method.getMethodName())) {
                        // Matching is exact and case-sensitive, and putIfAbsent keeps the first of
                        // overloaded methods. For methods get(a), post, get(b) and list, all four
                        // are listed, then GET from get(a) and POST.
                        verbMethods.putIfAbsent(method.getMethodName(), method);
                    }
                }
                // Standard entries come after all of the service's own methods, with the verb
                // upper-cased.
                verbMethods.forEach((verb, method) -> serviceInfo.addMethodInfo(new StandardRestfulMethodInfo(method, verb.toUpperCase())));
                moduleInfo.addServiceInfo(serviceInfo);
            }
            modules.add(moduleInfo);
        }
        return modules;
    }
}
