/*
 * Carries the table, the chosen fields, one root condition group and the order fields.
 * addEqualInfo and addFieldInfo append to that root group, which joins with AND unless it is
 * switched to OR.
 */
package com.drarenor.app.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * What to select: the table, the fields (all when none), the condition and the order.
 */
public class DWQueryInfo {

    private String tableName;

    private List<String> selectFields = new ArrayList<>();

    /**
     * Starts as an empty group so the add methods work without setCondition; setCondition replaces
     * it and drops anything added before.
     */
    private DWQueryCondition condition = new DWQueryCondition();

    private final List<DWQueryOrderby> orderfields = new ArrayList<>();

    public DWQueryInfo() {
    }

    public DWQueryInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        // Copies the list, so later changes to the caller's list do not reach this query; a null
        // argument throws.
        this.selectFields = new ArrayList<>(selectFields);
    }

    public DWQueryCondition getCondition() {
        return condition;
    }

    public void setCondition(DWQueryCondition condition) {
        this.condition = condition;
    }

    /**
     * Returns the live list, because order fields have no adder and are added through it.
     */
    public List<DWQueryOrderby> getOrderfields() {
        return orderfields;
    }

    /**
     * Shorthand for an EQUALS comparison on a single value.
     */
    public DWQueryInfo addEqualInfo(String name, Object value) {
        condition.addFieldInfo(name, DWQueryValueOperator.EQUALS, value);
        return this;
    }

    public DWQueryInfo addFieldInfo(String name, DWQueryValueOperator operator, Object... values) {
        condition.addFieldInfo(name, operator, values);
        return this;
    }
}
