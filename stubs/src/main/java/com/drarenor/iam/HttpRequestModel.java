/* Stand-in for the IAM client SDK, which cannot be had here: the settings of an HTTP client. */
package com.drarenor.iam;

public class HttpRequestModel {

    private int connectTimeout = 3000;

    private int socketTimeout = 10000;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
