package com.drarenor.data.permission.controller;

/**
 * The parameters of POST /api/permission/data/values: from the JSON body. In a multi-app environment the application names whose
 * context the data permission is read in.
 */
public class DWDataPermissionValuesParameters {

    private String application;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }
}
