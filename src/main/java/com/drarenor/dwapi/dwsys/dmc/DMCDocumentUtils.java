/*
 * Deletes a document on the DMC document server, signing in with the configured user on every
 * call. The server URL, user and password are read from application settings each time. Any
 * failure, including an answer other than 200, reaches the caller as a DWException.
 */
package com.drarenor.dwapi.dwsys.dmc;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.dmc.sdk.config.ServerSetting;
import com.drarenor.dmc.sdk.identity.UserIdentity;
import com.drarenor.dmc.sdk.service.impl.UserManagerService;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Documents of DMC, the document server (settings dmcUrl, dmcUser, dmcPassword).
 */
public final class DMCDocumentUtils {

    /**
     * Holds only static methods, so it is not instantiated.
     */
    private DMCDocumentUtils() {
    }

    /**
     * Signs in to DMC and deletes the document: DELETE {dmcUrl}/api/dmc/v2/documents/{fileId}.
     * A failure throws an exception whose cause reads "status code: NNN" where DMC answered.
     */
    public static void deleteDocument(String fileId) throws Exception {
        String url = DWApplicationConfigUtils.getProperty("dmcUrl");
        try {
            ServerSetting.setServiceUrl(url);
            String token = UserManagerService.userInstance().getUserToken(new UserIdentity(
                    DWApplicationConfigUtils.getProperty("dmcUser"), DWApplicationConfigUtils.getProperty("dmcPassword"), false));
            // The fileId is URL-encoded so that characters such as '/' stay inside the one path
            // segment. The sign-in token goes in a "token" header.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/api/dmc/v2/documents/"
                    + URLEncoder.encode(fileId, StandardCharsets.UTF_8))).header("token", token).DELETE().build();
            // A new client is built for each call. Only the status code is used, so any code other
            // than 200 counts as a failure, even another 2xx.
            int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
            if (status != 200) {
                throw new IOException("status code: " + status);
            }
        } catch (Exception e) {
            throw new DWException("DMC document " + fileId + " was not deleted", e);
        }
    }
}
