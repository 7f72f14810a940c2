/*
 * Stand-in for the IAM client SDK, which cannot be had here: sends a call to the IAM URL of the
 * setting "iamUrl" (the stand-in server of stubs/), GET with the parameters in the query string,
 * other methods with them as a JSON body, and the token in the header "token".
 */
package com.drarenor.iam;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public final class IAMService {

    private IAMService() {
    }

    public static HttpResponseModel invoke(ServiceModel serviceModel) throws IOException {
        StringBuilder url = new StringBuilder(DWApplicationConfigUtils.getProperty("iamUrl", "")).append(serviceModel.getInvokeURL());
        RequestBuilder builder = RequestBuilder.create(serviceModel.getRequestMethod().name());
        Map<String, ?> params = serviceModel.getParams();
        if (serviceModel.getRequestMethod() == DWRequestMethod.GET) {
            char separator = '?';
            for (Map.Entry<String, ?> param : params == null ? Map.<String, Object>of().entrySet() : params.entrySet()) {
                url.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
                separator = '&';
            }
        } else {
            builder.setEntity(new StringEntity(new Gson().toJson(params == null ? Map.of() : params), ContentType.APPLICATION_JSON));
        }
        builder.setUri(url.toString());
        if (serviceModel.getToken() != null) {
            builder.setHeader("token", serviceModel.getToken());
        }
        try (CloseableHttpClient client = HttpConnectionManager.getHttpClient(IAMHttpRequester.getHttpRequestModel());
                CloseableHttpResponse response = client.execute(builder.build())) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new HttpResponseModel(response.getStatusLine().getStatusCode(), body);
        }
    }
}
