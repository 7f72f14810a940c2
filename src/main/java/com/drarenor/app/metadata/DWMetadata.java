/*
 * Base of named metadata, holding a mutable, ordered field list that subclasses and loaders fill
 * through getFields(); getField matches names ignoring case and returns the first match, or null.
 */
package com.drarenor.app.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Named metadata: its fields in order.
 */
public abstract class DWMetadata {

    private final String name;

    private final List<DWField> fields = new ArrayList<>();

    protected DWMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DWField> getFields() {
        return fields;
    }

    public DWField getField(String fieldName) {
        return fields.stream().filter(field -> field.getName().equalsIgnoreCase(fieldName)).findFirst().orElse(null);
    }
}
