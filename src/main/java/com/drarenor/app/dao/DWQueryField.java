package com.drarenor.app.dao;

/**
 * One comparison of a query condition: the field, the operator and its values.
 */
public class DWQueryField {

    private final String name;

    private final DWQueryValueOperator operator;

    private final Object[] values;

    public DWQueryField(String name, DWQueryValueOperator operator, Object... values) {
        this.name = name;
        this.operator = operator;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public DWQueryValueOperator getOperator() {
        return operator;
    }

    public Object[] getValues() {
        return values;
    }
}
