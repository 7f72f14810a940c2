package com.drarenor.app.container;

import com.drarenor.app.service.AllowAnonymous;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A callable method of a registered service: the interface method, which carries the call's
 * annotations, and the implementation's method, whose parameter names the call binds by.
 */
public class DWMethod {

    private final Method method;

    private final Method implementationMethod;

    public DWMethod(Method method, Method implementationMethod) {
        this.method = method;
        this.implementationMethod = implementationMethod;
    }

    public Method getMethod() {
        return method;
    }

    public Method getImplementationMethod() {
        return implementationMethod;
    }

    public String getMethodName() {
        return method.getName();
    }

    public boolean allowAnonymous() {
        return method.isAnnotationPresent(AllowAnonymous.class);
    }

    /**
     * The implementation's parameter names and types, in parameter order.
     */
    public Map<String, Class<?>> getParameterInfo() {
        Map<String, Class<?>> info = new LinkedHashMap<>();
        for (Parameter parameter : implementationMethod.getParameters()) {
            info.put(parameter.getName(), parameter.getType());
        }
        return info;
    }
}
