/*
 * Unchecked exception that carries only a message.
 */
package com.drarenor.app.container.exceptions;

public class DWRuntimeException extends RuntimeException {

    public DWRuntimeException(String message) {
        super(message);
    }
}
