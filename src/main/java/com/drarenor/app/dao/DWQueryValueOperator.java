package com.drarenor.app.dao;

/**
 * How a field compares with the values of a query condition.
 */
public enum DWQueryValueOperator {
    EQUALS("="), NOT_EQUALS("<>"), GREATER_THAN(">"), GREATER_THAN_OR_EQUALS(">="), LESS_THAN("<"),
    LESS_THAN_OR_EQUALS("<="), LIKE("LIKE"), IN("IN");

    private final String sql;

    DWQueryValueOperator(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    /** The operator by name (any letter case) or by its SQL text. */
    public static DWQueryValueOperator of(String text) {
        for (DWQueryValueOperator operator : values()) {
            if (operator.name().equalsIgnoreCase(text) || operator.sql.equalsIgnoreCase(text)) {
                return operator;
            }
        }
        throw new IllegalArgumentException("unknown operator: " + text);
    }
}
