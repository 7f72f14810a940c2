/*
 * Defines a provider, with its Spring bean name constant, that returns the data permission schemas
 * and values configuration as two separate JSON strings.
 */
package com.obnenia.component.data.permission.api;

public interface DataPermissionResourceProvider {
    /**
     * 该Bean加入到Spring上下文中的名字
     */
    String BEAN_NAME = "dataPermissionResourceProvider";

    /**
     * 获取DataPermission的schemas
     *
     * @return 数据权限schemas配置
     */
    String getDataPermissionSchemasJson();

    /**
     * 获取DataPermission的values
     *
     * @return 数据权限values配置
     */
    String getDataPermissionValueJson();
}
