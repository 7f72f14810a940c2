/*
 * Static factories for DWServiceResult that pass their arguments straight to its constructor:
 * build(data) passes success true and a null message, and build(success, message) passes null
 * data.
 */
package com.drarenor.app.dao;

import com.drarenor.app.service.DWServiceResult;

public final class DWServiceResultBuilder {

    private DWServiceResultBuilder() {
    }

    public static DWServiceResult build(Object data) {
        return new DWServiceResult(true, null, data);
    }

    public static DWServiceResult build(boolean success, String message) {
        return new DWServiceResult(success, message, null);
    }

    public static DWServiceResult build(boolean success, String message, Object data) {
        return new DWServiceResult(success, message, data);
    }
}
