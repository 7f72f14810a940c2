/*
 * Stand-in for the CAC (licence server) client SDK, which cannot be had here: asks the CAC server at
 * the given URL (the stand-in server of stubs/, which always refuses) to deduct API call counts.
 */
package com.drarenor.service.permission.auth;

import com.drarenor.service.permission.auth.param.DeductAuthorizationCountParam;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DWAuthorizationVerifier {

    /** POSTs the parameters to url + /api/cac/v4/authorizations/deduct; any answer but 200 is a refusal and throws. */
    public Object deductAuthorizationCount(String url, String appToken, DeductAuthorizationCountParam param) throws Exception {
        HttpPost post = new HttpPost(url + "/api/cac/v4/authorizations/deduct");
        post.setHeader("app-token", appToken);
        post.setEntity(new StringEntity(new Gson().toJson(param), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IllegalStateException("CAC refused the deduction (" + response.getStatusLine().getStatusCode() + "): " + body);
            }
            return new Gson().fromJson(body, Map.class);
        }
    }
}
