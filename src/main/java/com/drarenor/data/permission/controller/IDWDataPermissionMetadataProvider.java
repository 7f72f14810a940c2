package com.drarenor.data.permission.controller;

/**
 * 提供DataPermission的Schemas和Values信息
 */
public interface IDWDataPermissionMetadataProvider {

    /**
     * 获取DataPermission的schemas信息
     *
     * @param param 参数
     * @return DataPermission的schemas信息
     */
    String getSchema(DWDataPermissionSchemasParameters param);

    /**
     * 获取DataPermission的values信息
     *
     * @param param 参数
     * @return DataPermission的values信息
     */
    String getValues(DWDataPermissionValuesParameters param);


}
