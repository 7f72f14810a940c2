package com.drarenor.app.container.exceptions;

/**
 * A refusal by the service's rules; the dispatcher answers 400.
 */
public class DWBusinessException extends DWException {

    private String code;

    public DWBusinessException(String message) {
        super(message);
    }

    public DWBusinessException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
