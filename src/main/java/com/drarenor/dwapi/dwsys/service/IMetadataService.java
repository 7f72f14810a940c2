/*
 * Field and UI metadata lookups, all marked AllowAnonymous.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

public interface IMetadataService extends DWService {

    /**
     * Each fields lookup has an overload with a trailing lang argument.
     */
    @AllowAnonymous
    public Object getTableFieldsMetadata(String tableName) throws Exception;

    @AllowAnonymous
    public Object getTableFieldsMetadata(String tableName, String lang) throws Exception;

    /**
     * UI field metadata is keyed by component id together with a terminal module.
     */
    @AllowAnonymous
    public Object getUIFieldsMetadata(String uiComponentId, String terminalModule) throws Exception;

    @AllowAnonymous
    public Object getUIFieldsMetadata(String uiComponentId, String terminalModule, String lang) throws Exception;

    /**
     * Takes only the component id, with no terminal module or language.
     */
    @AllowAnonymous
    public Object getUIMetadata(String uiComponentId) throws Exception;
}
