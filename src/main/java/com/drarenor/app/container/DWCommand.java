/*
 * Immutable holder of what DWExecutorService needs to call a service through DWContainerContext:
 * the module and service that locate the bean, the method name, and the parameters that choose the
 * overload and fill its arguments.
 */
package com.drarenor.app.container;

import java.util.Map;

/**
 * A service call to run later: module, service, method and its parameters by name.
 */
public class DWCommand {

    private final String moduleName;

    private final String serviceName;

    private final String methodName;

    /**
     * Held as given; DWExecutorService copies its entries into new call parameters at submit time.
     */
    private final Map<String, Object> parameters;

    public DWCommand(String moduleName, String serviceName, String methodName, Map<String, Object> parameters) {
        this.moduleName = moduleName;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
