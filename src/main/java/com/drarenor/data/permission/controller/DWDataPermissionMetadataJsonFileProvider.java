/*
 * Reads the data permission schemas or values JSON from the resource provider bean, inside the
 * context of a named application where needed. The two public methods differ only in the reader
 * function they pass to read. read looks up both beans by name on each call and decides whether an
 * app switch is needed.
 */
package com.drarenor.data.permission.controller;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.obnenia.component.data.permission.api.DataPermissionRequestContextProvider;
import com.obnenia.component.data.permission.api.DataPermissionResourceProvider;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * The default metadata provider: the schemas and values JSON of the "dataPermissionResourceProvider"
 * bean, read in the context of the requested application where the environment has several.
 */
public class DWDataPermissionMetadataJsonFileProvider implements IDWDataPermissionMetadataProvider {

    @Override
    public String getSchema(DWDataPermissionSchemasParameters param) {
        return read(param.getApplication(), DataPermissionResourceProvider::getDataPermissionSchemasJson);
    }

    @Override
    public String getValues(DWDataPermissionValuesParameters param) {
        return read(param.getApplication(), DataPermissionResourceProvider::getDataPermissionValueJson);
    }

    private static String read(String application, Function<DataPermissionResourceProvider, String> reader) {
        DataPermissionResourceProvider resources = (DataPermissionResourceProvider) SpringContextUtils.getBean(DataPermissionResourceProvider.BEAN_NAME);
        DataPermissionRequestContextProvider requestContext = (DataPermissionRequestContextProvider) SpringContextUtils.getBean(DataPermissionRequestContextProvider.BEAN_NAME);
        // There is no switch outside a multi-app environment, or when the application is null,
        // empty or whitespace, so the current context is read.
        if (!requestContext.isMultipleAppEnv() || StringUtils.isBlank(application)) {
            return reader.apply(resources);
        }
        // Checked exceptions from the switch are wrapped in IllegalStateException with the same
        // message and cause. Runtime exceptions pass through unchanged.
        try {
            return requestContext.switchAppContext(application, () -> reader.apply(resources));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
