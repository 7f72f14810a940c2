/*
 * Stand-in for the DMC (document server) client SDK, which cannot be had here: only the members
 * the program calls, doing real HTTP to the DMC URL set here (setting dmcUrl).
 */
package com.drarenor.dmc.sdk.config;

/** The DMC server's URL. */
public final class ServerSetting {

    private static volatile String serviceUrl;

    private ServerSetting() {
    }

    public static void setServiceUrl(String url) {
        serviceUrl = url;
    }

    public static String getServiceUrl() {
        return serviceUrl;
    }
}
