/* Stand-in for the IAM client SDK, which cannot be had here: one call to IAM. */
package com.drarenor.iam;

import com.drarenor.app.service.restful.DWRequestMethod;

import java.util.Map;

public class ServiceModel {

    private String invokeURL;

    private Map<String, ?> params;

    private DWRequestMethod requestMethod = DWRequestMethod.POST;

    private String token;

    public String getInvokeURL() {
        return invokeURL;
    }

    public void setInvokeURL(String invokeURL) {
        this.invokeURL = invokeURL;
    }

    public Map<String, ?> getParams() {
        return params;
    }

    public void setParams(Map<String, ?> params) {
        this.params = params;
    }

    public DWRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(DWRequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
