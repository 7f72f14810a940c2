package com.drarenor.app.data.exceptions;

import com.drarenor.app.container.exceptions.DWBusinessException;

/**
 * A modified or removed row that carries a version matched no row of that version: the row is
 * gone or someone changed it first.
 */
public class DWDataOptimisticLockingException extends DWBusinessException {

    public DWDataOptimisticLockingException(String message) {
        super(message);
    }
}
