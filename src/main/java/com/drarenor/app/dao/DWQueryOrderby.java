package com.drarenor.app.dao;

/**
 * A field to order by, "asc" or "desc".
 */
public class DWQueryOrderby {

    private final String name;

    private final String orderby;

    public DWQueryOrderby(String name, String orderby) {
        this.name = name;
        this.orderby = orderby;
    }

    public String getName() {
        return name;
    }

    public String getOrderby() {
        return orderby;
    }
}
