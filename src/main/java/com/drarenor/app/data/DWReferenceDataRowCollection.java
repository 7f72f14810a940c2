package com.drarenor.app.data;

/**
 * A row's detail rows, held in the row under the detail table's name.
 */
public class DWReferenceDataRowCollection extends DWDataRowCollection {

    private final String tableName;

    public DWReferenceDataRowCollection(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
