package com.obnenia.component.data.permission.api;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 数据权限查询时的请求信息提供者，
 * 主要目的是内部组件能获取到这些数据权限查询时所需的请求信息
 *
 */
public interface DataPermissionRequestContextProvider {
    /**
     * 该Bean加入到Spring上下文中的名字
     */
    String BEAN_NAME = "dataPermissionRequestContextProvider";


    /**
     * 获取当前请求用户的UserId
     *
     * @return 当前请求用户的UserId
     */
    String getRequestUserId();

    /**
     * 获取当前请求用户的Profile
     *
     * @return 当前请求用户的Profile
     */
    Map<String, Object> getProfile();

    /**
     * 获取当前请求的Session(token)
     *
     * @return 当前请求的Session(token)
     */
    String getToken();

    /**
     * 要跨请求传递的请求Header
     *
     * @return 当前请求用于跨请求传递的Header信息
     */
    Map<String, Object> getRequestHeader();

    /**
     * 是否允许数据权限跨租户访问
     *
     * @return 是否允许跨租户访问
     */
    boolean getAllowCrossTenant();

    /**
     * 获取当前请求的RequestURI
     * @return RequestURI
     */
    String getRequestURI();

    /**
     * 是否多个应用
     *
     * @return 是否是多个应用
     */
    boolean isMultipleAppEnv();

    /**
     * 切换到指定应用的上下文后执行回调，并返回回调结果
     */
    String switchAppContext(String appCode, Callable<String> callback) throws Exception;
}
