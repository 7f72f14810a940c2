package com.drarenor.app.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables of a dataset by name, in the order they were added.
 */
public class DWDataTableCollection implements Iterable<DWDataTable> {

    private final Map<String, DWDataTable> tables = new LinkedHashMap<>();

    public int size() {
        return tables.size();
    }

    public DWDataTable get(String tableName) {
        return tables.get(tableName);
    }

    /** Adds the table, replacing one of the same name. */
    public void add(DWDataTable table) {
        tables.put(table.getName(), table);
    }

    public DWDataTable remove(String tableName) {
        return tables.remove(tableName);
    }

    /** The first table, or null when there is none. */
    public DWDataTable getPrimaryTable() {
        return tables.isEmpty() ? null : tables.values().iterator().next();
    }

    @Override
    public Iterator<DWDataTable> iterator() {
        return tables.values().iterator();
    }
}
