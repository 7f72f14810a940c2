package com.drarenor.app.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a query info for the rows whose primary key is one of the given ids.
 */
public class DWQueryInfoBuilder {

    private List<Object> oids = new ArrayList<>();

    private String primaryKeyName;

    public DWQueryInfoBuilder setOids(List<?> oids) {
        this.oids = new ArrayList<>(oids);
        return this;
    }

    public DWQueryInfoBuilder setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
        return this;
    }

    public DWQueryInfo create() {
        DWQueryInfo queryInfo = new DWQueryInfo();
        queryInfo.addFieldInfo(primaryKeyName, DWQueryValueOperator.IN, oids.toArray());
        return queryInfo;
    }
}
