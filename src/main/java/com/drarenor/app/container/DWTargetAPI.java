/*
 * Immutable holder that pairs a module and service name with the DWMethod chosen for the request.
 */
package com.drarenor.app.container;

/**
 * The service method a request is dispatched to (request attribute "targetAPI").
 */
public class DWTargetAPI {

    private final String moduleName;

    private final String serviceName;

    /**
     * The resolved overload; its interface method carries the call's annotations, such as
     * AllowAnonymous.
     */
    private final DWMethod method;

    public DWTargetAPI(String moduleName, String serviceName, DWMethod method) {
        this.moduleName = moduleName;
        this.serviceName = serviceName;
        this.method = method;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public DWMethod getMethod() {
        return method;
    }
}
