package com.drarenor.app.sql;

import com.drarenor.utils.DWTenantUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of customized fields (rows of dw_customize_field) per tenant: table name to the
 * ArrayList of the table's customized fields, filled when the table's metadata is read.
 */
public final class CustomizeFieldUtil {

    private static final Map<Long, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    private CustomizeFieldUtil() {
    }

    /** The current tenant's cache. */
    public static Map<String, Object> getMetadataCacheByTenant() {
        return CACHE.computeIfAbsent(DWTenantUtils.getCurrentTenantSid(), tenant -> new ConcurrentHashMap<>());
    }
}
