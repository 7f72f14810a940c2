/*
 * Function permission lookups and IAM posting. Deprecated overloads remain beside their current
 * forms.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

public interface IFunctionPermissionService extends DWService {

    /**
     * No non-deprecated replacement for getMenu is declared here.
     */
    @Deprecated
    public Object getMenu(Map<String, Object> inputData) throws Exception;

    public Object get(List<String> functionIds) throws Exception;

    /**
     * The one-argument get(functionIds) is the non-deprecated form without locale.
     */
    @Deprecated
    public Object get(List<String> functionIds, String locale) throws Exception;

    public Object postIAM(List<Map<String, Object>> inputData, String tenantId) throws Exception;

    /**
     * The two-argument postIAM(inputData, tenantId) is the non-deprecated form, without userId and
     * appCode.
     */
    @Deprecated
    public Object postIAM(List<Map<String, Object>> inputData, String userId, String tenantId, String appCode) throws Exception;
}
