/*
 * Adds paging and DISTINCT settings to the base query. Each setter returns this type, so the calls
 * chain.
 */
package com.drarenor.app.dao;

import java.util.Arrays;

/**
 * A query info for one page of the rows (page numbers from 1; no paging without a page size),
 * distinct where asked.
 */
public class DWPagableQueryInfo extends DWQueryInfo {

    /**
     * Pages count from 1, so by default the first page is asked for.
     */
    private int pageNumber = 1;

    /**
     * Stays 0 unless set.
     */
    private int pageSize;

    private boolean distinct;

    public DWPagableQueryInfo() {
    }

    public DWPagableQueryInfo(String tableName) {
        super(tableName);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public DWPagableQueryInfo setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public int getPageSize() {
        return pageSize;
    }

    public DWPagableQueryInfo setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public DWPagableQueryInfo setDistinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    /**
     * Array form of the inherited list setter. It returns this type so it fits in a chain, and the
     * list setter copies the elements.
     */
    public DWPagableQueryInfo setSelectFields(String[] selectFields) {
        setSelectFields(Arrays.asList(selectFields));
        return this;
    }
}
