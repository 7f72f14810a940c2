package com.drarenor.app.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What saving a dataset did: the rows it changed and the keys generated per table.
 */
public class DWSQLExecutionResult {

    private int affectedRows;

    private final Map<String, List<Object>> generatedKeys = new LinkedHashMap<>();

    public void addGeneratedKeys(String tableName, List<Object> keys) {
        generatedKeys.computeIfAbsent(tableName, name -> new ArrayList<>()).addAll(keys);
    }

    public Map<String, List<Object>> getGeneratedKeys() {
        return generatedKeys;
    }

    public int getAffectedRows() {
        return affectedRows;
    }

    void addAffectedRows(int count) {
        affectedRows += count;
    }
}
