/*
 * Collects comparisons and nested groups in the order they are added, all under one join operator.
 * The builders return this, so calls chain.
 */
package com.drarenor.app.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of comparisons (DWQueryField) and nested groups, joined with AND unless ORJoin().
 */
public class DWQueryCondition {

    private String joinOperator = "AND";

    /**
     * Holds DWQueryField and DWQueryCondition objects mixed together, so a reader must check each
     * item's type.
     */
    private final List<Object> items = new ArrayList<>();

    public DWQueryCondition addFieldInfo(String name, DWQueryValueOperator operator, Object... values) {
        items.add(new DWQueryField(name, operator, values));
        return this;
    }

    public DWQueryCondition addCondition(DWQueryCondition condition) {
        items.add(condition);
        return this;
    }

    /**
     * Switches the whole group to OR, items added before as well as after; no method switches it
     * back to AND.
     */
    public DWQueryCondition ORJoin() {
        joinOperator = "OR";
        return this;
    }

    public String getJoinOperator() {
        return joinOperator;
    }

    public List<Object> getItems() {
        return items;
    }
}
