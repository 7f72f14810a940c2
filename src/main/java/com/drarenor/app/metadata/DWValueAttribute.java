package com.drarenor.app.metadata;

/**
 * An attribute of a field that holds one value.
 */
public class DWValueAttribute {

    private final Object value;

    public DWValueAttribute(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
