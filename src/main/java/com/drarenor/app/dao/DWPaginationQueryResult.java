package com.drarenor.app.dao;

import com.drarenor.app.data.DWDataSet;

/**
 * One page of a query: its number and size, the count of all rows and pages, and the rows.
 */
public class DWPaginationQueryResult {

    private final int pageNumber;

    private final int pageSize;

    private final long rowCount;

    private final long pageCount;

    private final DWDataSet dataSet;

    public DWPaginationQueryResult(int pageNumber, int pageSize, long rowCount, DWDataSet dataSet) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.rowCount = rowCount;
        this.pageCount = pageSize > 0 ? (rowCount + pageSize - 1) / pageSize : 1;
        this.dataSet = dataSet;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getRowCount() {
        return rowCount;
    }

    public long getPageCount() {
        return pageCount;
    }

    public DWDataSet getDataSet() {
        return dataSet;
    }
}
