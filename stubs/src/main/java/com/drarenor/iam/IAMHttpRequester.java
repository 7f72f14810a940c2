/* Stand-in for the IAM client SDK, which cannot be had here: hands out the client settings. */
package com.drarenor.iam;

public final class IAMHttpRequester {

    private IAMHttpRequester() {
    }

    public static HttpRequestModel getHttpRequestModel() {
        return new HttpRequestModel();
    }
}
