package com.drarenor.data.permission;

import java.util.List;

/**
 * A row permission: either a condition on one field (field, operator, value) or a group that joins
 * its elements with AND or OR. Read from JSON by {@link DWRowPermissionElementDeserializer}:
 * {"field":"dept","operator":"=","value":"sales"} or {"logic":"OR","elements":[...]}.
 */
public class DWRowPermissionElement {

    private String field;

    private String operator;

    private Object value;

    private String logic;

    private List<DWRowPermissionElement> elements;

    /** A condition on one field. */
    public DWRowPermissionElement(String field, String operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    /** A group of elements joined by the logic (AND or OR). */
    public DWRowPermissionElement(String logic, List<DWRowPermissionElement> elements) {
        this.logic = logic;
        this.elements = elements;
    }
}
