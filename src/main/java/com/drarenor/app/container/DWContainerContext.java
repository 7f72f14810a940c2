/*
 * Keeps one process-wide registry of service beans and their callable methods, which register
 * fills at startup, and runs calls on those methods by reflection. A call goes through getMethod,
 * which checks that the service exists and picks the overload whose parameters are all given. It
 * then goes through invoke, which installs the given profile in DWServiceContext, builds the
 * argument array by parameter name and converts values with the shared Gson. Both maps are keyed
 * by module and then by the interface's simple name, so two interfaces with the same simple name
 * in one module replace each other.
 */
package com.drarenor.app.container;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceContext;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The registry of services by module and interface simple name, and the in-process call of their
 * methods. Parameters bind by the implementation's parameter names; of several overloads, the one
 * whose every parameter is given is taken, the one with the most parameters first.
 */
public final class DWContainerContext {

    private static final DWContainerContext INSTANCE = new DWContainerContext();

    /**
     * Module name, then service interface simple name, to the bean; one bean appears under each
     * service interface it implements.
     */
    private final Map<String, Map<String, Object>> services = new LinkedHashMap<>();

    /**
     * Same keys as services; each maps to its methods sorted by name, then by parameter count with
     * the largest first.
     */
    private final Map<String, Map<String, List<DWMethod>>> methods = new LinkedHashMap<>();

    private DWContainerContext() {
    }

    public static DWContainerContext getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the bean under each service interface that its class implements.
     */
    public synchronized void register(String moduleName, Object bean, Class<?> implementationClass) {
        for (Class<?> serviceInterface : implementationClass.getInterfaces()) {
            // Only interfaces that extend DWService count, and DWService itself does not;
            // getInterfaces lists just the interfaces the class declares, not those it inherits
            // through a superclass.
            if (!DWService.class.isAssignableFrom(serviceInterface) || serviceInterface == DWService.class) {
                continue;
            }
            List<DWMethod> serviceMethods = new ArrayList<>();
            for (Method method : serviceInterface.getMethods()) {
                // Methods of Object and static interface methods are never callable.
                if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                try {
                    // Each interface method is paired with the implementation's public method of
                    // the same signature, so calls bind by the implementation's parameter names;
                    // if that method is missing, registration stops with IllegalStateException.
                    serviceMethods.add(new DWMethod(method, implementationClass.getMethod(method.getName(), method.getParameterTypes())));
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException(implementationClass.getName() + " lacks " + method, e);
                }
            }
            // Example: overloads find(a) and find(a, b) sort as find(a, b), then find(a).
            // getMethod with names a, b, c takes find(a, b); with a alone it takes find(a); with b
            // alone it finds no match.
            serviceMethods.sort(Comparator.comparing(DWMethod::getMethodName)
                    .thenComparing(method -> -method.getMethod().getParameterCount()));
            services.computeIfAbsent(moduleName, name -> new LinkedHashMap<>()).put(serviceInterface.getSimpleName(), bean);
            methods.computeIfAbsent(moduleName, name -> new LinkedHashMap<>()).put(serviceInterface.getSimpleName(), serviceMethods);
        }
    }

    /**
     * Module name to service name to the service's methods, in registration order.
     */
    public Map<String, Map<String, List<DWMethod>>> getMethods() {
        return methods;
    }

    public Object getService(String moduleName, String serviceName) throws DWArgumentException {
        Object service = services.getOrDefault(moduleName, Map.of()).get(serviceName);
        if (service == null) {
            throw new DWArgumentException("service", "service not found: " + moduleName + "/" + serviceName);
        }
        return service;
    }

    /**
     * The overload of the named method whose every parameter name is given, the one with the
     * most parameters first.
     */
    public DWMethod getMethod(String moduleName, String serviceName, String methodName, Set<String> parameterNames)
            throws DWArgumentException {
        // The service-not-found error is raised first, so the lookup below never meets a missing
        // module or service.
        getService(moduleName, serviceName);
        boolean named = false;
        for (DWMethod method : methods.get(moduleName).get(serviceName)) {
            if (method.getMethodName().equals(methodName)) {
                named = true;
                // Extra given names are ignored, and a method without parameters matches any set
                // of names.
                if (parameterNames.containsAll(method.getParameterInfo().keySet())) {
                    return method;
                }
            }
        }
        // The message separates an unknown method name from a known name whose overloads none fit
        // the given parameters.
        throw new DWArgumentException("method", named
                ? "parameters do not match any " + serviceName + "." + methodName + ": " + parameterNames
                : "method not found: " + serviceName + "." + methodName);
    }

    public Object invoke(String moduleName, String serviceName, String methodName, DWDefaultParameters parameters,
            Map<String, Object> profile) throws Exception {
        DWMethod method = getMethod(moduleName, serviceName, methodName, parameters.keySet());
        DWServiceContext context = DWServiceContext.getContext();
        // The caller's profile is put back in finally, so after a nested or failing call the
        // caller runs with its own profile again.
        Map<String, Object> callerProfile = context.getProfile();
        context.setProfile(profile);
        try {
            return invoke(getService(moduleName, serviceName), method, parameters);
        } finally {
            context.setProfile(callerProfile);
        }
    }

    /**
     * Calls the method with the parameters by name; a value that is JSON, or not of the
     * parameter's type, is converted with the shared Gson.
     */
    public Object invoke(Object service, DWMethod method, Map<String, ?> parameters) throws Exception {
        Gson gson = DWGsonProvider.getGson();
        // Arguments follow the implementation's parameter order; a name missing from the map gives
        // null.
        Parameter[] declared = method.getImplementationMethod().getParameters();
        Object[] arguments = new Object[declared.length];
        for (int i = 0; i < declared.length; i++) {
            Object value = parameters.get(declared[i].getName());
            try {
                // The parameterized type keeps generics, so a list parameter of beans gets bean
                // elements rather than maps.
                if (value instanceof JsonElement) {
                    arguments[i] = gson.fromJson((JsonElement) value, declared[i].getParameterizedType());
                } else if (value == null || declared[i].getType().isInstance(value)) {
                    arguments[i] = value;
                } else {
                    // Any other value makes a round trip through a JSON tree, for example a map
                    // into a bean. An Integer for an int parameter also takes this path, because
                    // isInstance on a primitive class is always false, and it comes back as an
                    // Integer.
                    arguments[i] = gson.fromJson(gson.toJsonTree(value), declared[i].getParameterizedType());
                }
            } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
                // Any conversion failure becomes an argument error that names the parameter.
                throw new DWArgumentException(declared[i].getName(), declared[i].getName() + " is not valid: " + e.getMessage());
            }
            // A missing or null value for a primitive parameter is reported as an argument error
            // before reflection would reject it.
            if (arguments[i] == null && declared[i].getType().isPrimitive()) {
                throw new DWArgumentException(declared[i].getName(), declared[i].getName() + " is null!");
            }
        }
        try {
            return method.getImplementationMethod().invoke(service, arguments);
        } catch (InvocationTargetException e) {
            // The service's own exception is rethrown unwrapped; a cause that is an Error stays
            // wrapped in InvocationTargetException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }
}
