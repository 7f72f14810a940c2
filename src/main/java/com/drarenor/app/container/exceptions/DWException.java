/*
 * Checked base of the container's argument and business errors, carrying a message and an optional
 * cause.
 */
package com.drarenor.app.container.exceptions;

public class DWException extends Exception {

    public DWException(String message) {
        super(message);
    }

    public DWException(String message, Throwable cause) {
        super(message, cause);
    }
}
