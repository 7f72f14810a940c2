package com.obnenia.component.service.permission.api;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;

/**
 * Useflow Gateway Service Permission(API功能授权) Request Context Provider
 */
public interface ServicePermissionRequestContextProvider {
    /**
     * Bean name the provider must be registered under; deductAuthorizationCount looks it up by it.
     */
    String BEAN_NAME = "servicePermissionRequestContextProvider";

    /**
     * 取得當前 request 對應的原始 method
     */
    Method getRequestMethod(HttpServletRequest request);

    /**
     * 取得授權碼資訊(用以授權檢查,及API消耗次數)
     */
    String getAuthSecretKey();
}
