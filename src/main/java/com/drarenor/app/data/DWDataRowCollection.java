package com.drarenor.app.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The rows of a table, in order, whatever their state; the removed ones (state D) are also
 * given by getIteratorOfRemovedRows().
 */
public class DWDataRowCollection implements Iterable<DWDataRow> {

    private final List<DWDataRow> rows = new ArrayList<>();

    public DWDataRow add(DWDataRow row) {
        rows.add(row);
        return row;
    }

    public int size() {
        return rows.size();
    }

    public DWDataRow get(int index) {
        return rows.get(index);
    }

    public Stream<DWDataRow> stream() {
        return rows.stream();
    }

    @Override
    public Iterator<DWDataRow> iterator() {
        return rows.iterator();
    }

    public Iterator<DWDataRow> getIteratorOfRemovedRows() {
        return rows.stream().filter(row -> "D".equals(row.getState())).iterator();
    }
}
