package com.drarenor.app.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row's values by column name. Its state (C new, U modified, D removed, either letter case)
 * is kept in the values under "$state"; a row without one is new.
 */
public class DWDataRow {

    public static final String STATE = "$state";

    private final Map<String, Object> data;

    public DWDataRow() {
        this.data = new LinkedHashMap<>();
    }

    public DWDataRow(Map<String, Object> data) {
        this.data = new LinkedHashMap<>(data);
    }

    public DWDataRow set(String name, Object value) {
        data.put(name, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        return (T) data.get(name);
    }

    public DWDataRow setState(String state) {
        data.put(STATE, state);
        return this;
    }

    /** The state in upper case: C, U or D. */
    public String getState() {
        Object state = data.get(STATE);
        return state == null ? "C" : state.toString().toUpperCase();
    }

    public Map<String, Object> getData() {
        return data;
    }
}
