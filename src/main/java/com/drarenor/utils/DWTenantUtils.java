package com.drarenor.utils;

import com.drarenor.app.service.DWServiceContext;

/**
 * The tenant of a call and the tags that stand for it in SQL text. The data layer replaces
 * "${tenantsid}" with the condition on the current tenant (nothing where the tag is written
 * "-${tenantsid}" or tenants are off), and the insert tags with the tenant column and its value.
 */
public final class DWTenantUtils {

    /** The tenant column of the tables that belong to a tenant. */
    public static final String TENANT_COLUMN = "tenantsid";

    private static final String TAG_CONDITION = "${" + TENANT_COLUMN + "}";

    private static final String TAG_NAME = "${tenantsid.name}";

    private static final String TAG_VALUE = "${tenantsid.value}";

    private DWTenantUtils() {
    }

    /** Stands for " AND tenantsid = <the current tenant>" in a condition. */
    public static String getTenantTagByColumnName() {
        return TAG_CONDITION;
    }

    /** Stands for ", tenantsid" in an insert's column list. */
    public static String getSqlTenantNameTag() {
        return TAG_NAME;
    }

    /** Stands for ", <the current tenant>" in an insert's values. */
    public static String getSqlTenantValueTag() {
        return TAG_VALUE;
    }

    /** The profile key of the tenant's number (Long). */
    public static String getIAMTenantSidKey() {
        return "tenantSid";
    }

    /** The profile key of the tenant's id. */
    public static String getIamTenantIdKey() {
        return "tenantId";
    }

    /** The current call's tenant: the profile's tenantSid, 0 where the caller has none. */
    public static long getCurrentTenantSid() {
        Object tenantSid = DWServiceContext.getContext().getProfile().get(getIAMTenantSidKey());
        return tenantSid instanceof Number number ? number.longValue() : 0L;
    }
}
