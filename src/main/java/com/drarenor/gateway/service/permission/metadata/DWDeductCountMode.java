package com.drarenor.gateway.service.permission.metadata;

/**
 * How the calls of a method marked {@link DWAPIPermission} are counted at CAC.
 */
public enum DWDeductCountMode {
    /** The configured mode (DWServicePermissionConfig.getDefaultDeductCountMode). */
    CONFIG,
    /** The dispatcher deducts one count before each call runs; a refusal stops the call. */
    BEFORE_INVOKE,
    /** The dispatcher deducts nothing; the service counts through DWAPIPermissionUtil.deductAuthorizationCount. */
    MANUAL
}
