/*
 * Keeps one call's context per thread in a ThreadLocal. getContext creates a fresh instance on a
 * thread's first use, and clear removes it, so the next getContext starts empty. The dispatcher
 * and the Quartz job call clear in finally, so a pooled thread does not carry one call's profile
 * or token into the next.
 */
package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The current thread's call: the signed-in profile, the token, the request headers (lower-case
 * names) and the request body.
 */
public class DWServiceContext {

    private static final ThreadLocal<DWServiceContext> CONTEXT = ThreadLocal.withInitial(DWServiceContext::new);

    private Map<String, Object> profile = new HashMap<>();

    private Map<String, Object> requestHeader = new HashMap<>();

    private String token;

    private String requestBody;

    public static DWServiceContext getContext() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }

    public Map<String, Object> getProfile() {
        return profile;
    }

    public void setProfile(Map<String, Object> profile) {
        // A null profile becomes an empty map, so getProfile does not return null after this
        // setter.
        this.profile = profile == null ? new HashMap<>() : profile;
    }

    public Map<String, Object> getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Map<String, Object> requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }
}
