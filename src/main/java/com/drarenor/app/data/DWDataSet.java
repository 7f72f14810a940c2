package com.drarenor.app.data;

/**
 * Tables of rows by table name, in the order they were added; the first is the primary table.
 */
public class DWDataSet {

    private final DWDataTableCollection tables = new DWDataTableCollection();

    public DWDataTable newTable(String tableName) {
        DWDataTable table = new DWDataTable(tableName);
        tables.add(table);
        return table;
    }

    public DWDataTable getTable(String tableName) {
        return tables.get(tableName);
    }

    public boolean containsTable(String tableName) {
        return tables.get(tableName) != null;
    }

    public DWDataTableCollection getTables() {
        return tables;
    }
}
