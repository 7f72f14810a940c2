package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.dwapi.dwsys.service.IFunctionPermissionService;
import com.drarenor.dwapi.dwsys.util.IAMInvokeService;
import com.drarenor.iam.HttpResponseModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The functions the signed-in user may use, and their grants, kept by IAM. Each call answers a
 * DWServiceResult: on IAM's 200 its data is IAM's answer, otherwise it fails with IAM's message.
 */
public class FunctionPermissionService implements IFunctionPermissionService {

    private static final String _IAM_PATH_FUNCTION = "/api/iam/v2/permission/function";
    private static final String _IAM_PATH_FUNCTION_GRANT = "/api/iam/v2/permission/function/grant";

    /**
     * The inputData (appId, functionIds) is posted to IAM as it is.
     */
    @Override
    public Object getMenu(Map<String, Object> inputData) throws Exception {
        return answer(IAMInvokeService.invokeIAM(_IAM_PATH_FUNCTION, inputData));
    }

    /**
     * The list of {code} of the app of the setting appId that the user may use, among the codes
     * given (empty: all).
     */
    @Override
    public Object get(List<String> code) throws Exception {
        return get(code, DWApplicationConfigUtils.getProperty("appId"));
    }

    /**
     * As get(code), for the app product. The interface names the second parameter locale; these
     * names are what MenuService.getAuthority passes (code, and product where given).
     */
    @Override
    public Object get(List<String> code, String product) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", product);
        params.put("functionIds", code);
        return answer(IAMInvokeService.invokeIAM(_IAM_PATH_FUNCTION, params));
    }

    /**
     * Grants the functions of inputData (each with userId, appId and code) in the tenant.
     */
    @Override
    public Object postIAM(List<Map<String, Object>> inputData, String tenantId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("tenantId", tenantId);
        params.put("functions", inputData);
        return answer(IAMInvokeService.invokeIAM(_IAM_PATH_FUNCTION_GRANT, params));
    }

    /**
     * Grants the functions of inputData (each with its code) to the user for the app appCode.
     */
    @Override
    public Object postIAM(List<Map<String, Object>> inputData, String userId, String tenantId, String appCode)
            throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("tenantId", tenantId);
        params.put("userId", userId);
        params.put("appId", appCode);
        params.put("functions", inputData);
        return answer(IAMInvokeService.invokeIAM(_IAM_PATH_FUNCTION_GRANT, params));
    }

    private DWServiceResult answer(HttpResponseModel iamResponse) {
        Object body = DWGsonProvider.getGson().fromJson(iamResponse.getResponseBody(), Object.class);
        if (iamResponse.getHttpStatusCode() == 200) {
            return DWServiceResultBuilder.build(body);
        }
        Object message = body instanceof Map ? ((Map<?, ?>) body).get("message") : iamResponse.getResponseBody();
        return DWServiceResultBuilder.build(false, String.valueOf(message));
    }
}
