package com.drarenor.data.permission.controller;

/**
 * The parameters of GET /api/permission/data/schemas: from the query string. In a multi-app environment the application names whose
 * context the data permission is read in.
 */
public class DWDataPermissionSchemasParameters {

    private String application;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }
}
