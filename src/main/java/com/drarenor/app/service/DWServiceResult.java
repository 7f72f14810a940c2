/*
 * An immutable result of a service call: the success flag, message and data are set once in the
 * constructor and only read afterwards.
 */
package com.drarenor.app.service;

public class DWServiceResult {

    private boolean success;

    private String message;

    private Object data;

    public DWServiceResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
