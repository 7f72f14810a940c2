/* Stand-in for the IAM client SDK, which cannot be had here: builds HTTP clients. */
package com.drarenor.iam;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class HttpConnectionManager {

    private HttpConnectionManager() {
    }

    public static CloseableHttpClient getHttpClient(HttpRequestModel requestModel) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(requestModel.getConnectTimeout())
                .setSocketTimeout(requestModel.getSocketTimeout())
                .build();
        return HttpClients.custom().setDefaultRequestConfig(config).build();
    }
}
