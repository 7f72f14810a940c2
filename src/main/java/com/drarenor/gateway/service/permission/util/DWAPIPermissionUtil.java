/*
 * Decides whether a handler method needs an API permission check, resolves which deduction mode
 * applies, and deducts API usage counts through the verifier. The shared config supplies the
 * enable flag, the default mode, the host URL and the app token that these methods read.
 */
package com.drarenor.gateway.service.permission.util;

import com.obnenia.component.service.permission.api.ServicePermissionRequestContextProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.service.permission.config.DWServicePermissionConfig;
import com.drarenor.gateway.service.permission.metadata.DWAPIPermission;
import com.drarenor.gateway.service.permission.metadata.DWDeductCountMode;
import com.drarenor.service.permission.auth.DWAuthorizationVerifier;
import com.drarenor.service.permission.auth.param.DeductAuthorizationCountParam;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * API Permission Util
 */
public final class DWAPIPermissionUtil {

    private DWServicePermissionConfig config;

    private DWAuthorizationVerifier verifier;

    /**
     * Both dependencies are required, so a null config or verifier fails here instead of at first
     * use.
     */
    public DWAPIPermissionUtil(DWServicePermissionConfig config, DWAuthorizationVerifier verifier) {
        Objects.requireNonNull(config);
        Objects.requireNonNull(verifier);
        this.config = config;
        this.verifier = verifier;
    }

    public DWServicePermissionConfig getConfig() {
        return config;
    }

    public DWAuthorizationVerifier getVerifier() {
        return verifier;
    }

    /**
     * 是否需要檢查API Permission的判斷
     */
    public boolean shouldCheckPermission(Method method) {
        // When the feature is disabled, no method is checked, whatever its annotations.
        if (!config.isApiAuthorizationEnabled()) {
            return false;
        }

        // A method that could not be resolved is checked rather than let through.
        if (method == null) {
            return true;
        }

        return method.isAnnotationPresent(DWAPIPermission.class);
    }

    /**
     * 取得扣除API次數的扣除方式(config) 用以補上 {@link DWDeductCountMode#CONFIG}的使用
     */
    public DWDeductCountMode getDeductCountMode(DWAPIPermission metadata) {
        DWDeductCountMode mode = metadata.autoDeductMode();
        // CONFIG defers to the configured default, so one setting governs every annotation that
        // uses it.
        if (mode == DWDeductCountMode.CONFIG) {
            return getConfig().getDefaultDeductCountMode();
        }

        return mode;
    }

    /**
     * 扣除API次數
     */
    public Object deductAuthorizationCount(int deductCount) throws Exception {
        // The provider bean is looked up by name on each call to read the current request's secret
        // key.
        ServicePermissionRequestContextProvider requestContextProvider = (ServicePermissionRequestContextProvider) SpringContextUtils.getBean(ServicePermissionRequestContextProvider.BEAN_NAME);

        // 扣除次數
        String authSecretKey = requestContextProvider.getAuthSecretKey();

        DeductAuthorizationCountParam deductParam = new DeductAuthorizationCountParam();
        deductParam.setAuthSecretKey(authSecretKey);
        deductParam.setDecreaseCount(deductCount);
        // The verifier's result is returned unchanged to the caller.
        return verifier.deductAuthorizationCount(getConfig().getCacHostUrl(), getConfig().getAppToken(), deductParam);
    }
}
