package com.drarenor.gateway.service.permission.config;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.gateway.service.permission.metadata.DWDeductCountMode;

/**
 * The API permission settings, read when asked: apiAuthorizationEnabled (off unless "true"),
 * apiDeductCountMode (what CONFIG stands for; BEFORE_INVOKE unless set), cacUrl and appToken (the
 * CAC server that counts the calls, and this application's token there).
 */
public class DWServicePermissionConfig {

    public boolean isApiAuthorizationEnabled() {
        return Boolean.parseBoolean(DWApplicationConfigUtils.getProperty("apiAuthorizationEnabled", "false"));
    }

    public DWDeductCountMode getDefaultDeductCountMode() {
        return DWDeductCountMode.valueOf(DWApplicationConfigUtils.getProperty("apiDeductCountMode", DWDeductCountMode.BEFORE_INVOKE.name()));
    }

    public String getCacHostUrl() {
        return DWApplicationConfigUtils.getProperty("cacUrl", "");
    }

    public String getAppToken() {
        return DWApplicationConfigUtils.getProperty("appToken", "");
    }
}
