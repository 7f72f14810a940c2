package com.drarenor.app.container.exceptions;

/**
 * A call argument that is missing or wrong; the dispatcher answers 400.
 */
public class DWArgumentException extends DWException {

    private final String argumentName;

    public DWArgumentException(String argumentName, String message) {
        super(message);
        this.argumentName = argumentName;
    }

    public String getArgumentName() {
        return argumentName;
    }
}
