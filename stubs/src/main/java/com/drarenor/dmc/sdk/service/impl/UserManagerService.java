/*
 * Stand-in for the DMC (document server) client SDK, which cannot be had here: only the members
 * the program calls, doing real HTTP to ServerSetting's URL:
 * POST {url}/api/dmc/v2/auth/login {"username", "password", "encrypted"} answers {"userToken"}.
 */
package com.drarenor.dmc.sdk.service.impl;

import com.drarenor.dmc.sdk.config.ServerSetting;
import com.drarenor.dmc.sdk.identity.UserIdentity;
import com.drarenor.dmc.sdk.service.IUserManagerService;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

public class UserManagerService implements IUserManagerService {

    private static final UserManagerService INSTANCE = new UserManagerService();

    public static IUserManagerService userInstance() {
        return INSTANCE;
    }

    @Override
    public String getUserToken(UserIdentity identity) throws Exception {
        String body = new Gson().toJson(Map.of("username", identity.getName(), "password", identity.getPassword(),
                "encrypted", identity.isEncrypted()));
        HttpRequest request = HttpRequest.newBuilder(URI.create(ServerSetting.getServiceUrl() + "/api/dmc/v2/auth/login"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("DMC sign-in refused, status code: " + response.statusCode());
        }
        return (String) new Gson().fromJson(response.body(), Map.class).get("userToken");
    }
}
