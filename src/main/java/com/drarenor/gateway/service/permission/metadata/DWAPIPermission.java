package com.drarenor.gateway.service.permission.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service interface method whose calls need an API authorization (counted at CAC) while
 * the setting apiAuthorizationEnabled is on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DWAPIPermission {

    DWDeductCountMode autoDeductMode() default DWDeductCountMode.CONFIG;
}
