package com.drarenor.dwapi.dwsys.util;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMService;
import com.drarenor.iam.ServiceModel;

import java.util.Map;

/**
 * Calls IAM for the services: posts the parameters to the IAM URL plus the path, with the token of
 * the current call.
 */
public final class IAMInvokeService {

    private IAMInvokeService() {
    }

    public static HttpResponseModel invokeIAM(String path, Map<String, Object> params) throws Exception {
        ServiceModel serviceModel = new ServiceModel();
        serviceModel.setInvokeURL(path);
        serviceModel.setParams(params);
        serviceModel.setRequestMethod(DWRequestMethod.POST);
        serviceModel.setToken(DWServiceContext.getContext().getToken());
        return IAMService.invoke(serviceModel);
    }
}
