package com.drarenor.app.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field of a metadata and its attributes by name.
 */
public class DWField {

    private final String name;

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public DWField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String attributeName) {
        return (T) attributes.get(attributeName);
    }

    public DWField setValue(String attributeName, Object value) {
        attributes.put(attributeName, new DWValueAttribute(value));
        return this;
    }

    /** The value of a value attribute, or null. */
    public Object getValue(String attributeName) {
        Object attribute = attributes.get(attributeName);
        return attribute instanceof DWValueAttribute value ? value.getValue() : null;
    }
}
