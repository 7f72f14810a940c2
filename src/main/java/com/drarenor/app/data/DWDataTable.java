package com.drarenor.app.data;

import java.util.List;
import java.util.Map;

/**
 * A named table of rows.
 */
public class DWDataTable {

    private final String name;

    private final DWDataRowCollection rows = new DWDataRowCollection();

    public DWDataTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A new row without values; its state is new (C) until set. */
    public DWDataRow newRow() {
        return rows.add(new DWDataRow());
    }

    /** A new row holding a copy of the values, "$state" included. */
    public DWDataRow newRow(Map<String, Object> data) {
        return rows.add(new DWDataRow(data));
    }

    public void newRows(List<Map<String, Object>> dataList) {
        dataList.forEach(this::newRow);
    }

    public DWDataRowCollection getRows() {
        return rows;
    }
}
