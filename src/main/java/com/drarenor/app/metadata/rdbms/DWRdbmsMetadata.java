package com.drarenor.app.metadata.rdbms;

import com.drarenor.app.metadata.DWField;
import com.drarenor.app.metadata.DWMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table's metadata from JDBC: its columns (attributes rdbms.type, rdbms.typeName, rdbms.size,
 * rdbms.nullable, rdbms.autoIncrement), primary key, foreign keys by referenced table (column
 * to referenced column) and the current tenant's customized fields.
 */
public class DWRdbmsMetadata extends DWMetadata {

    public static final String TYPE = "rdbms.type";

    public static final String AUTO_INCREMENT = "rdbms.autoIncrement";

    private final List<String> primaryKeys = new ArrayList<>();

    private final Map<String, Map<String, String>> foreignKeys = new LinkedHashMap<>();

    private final List<Map<String, Object>> customizeFields = new ArrayList<>();

    public DWRdbmsMetadata(String tableName) {
        super(tableName);
    }

    /** A copy of the table's metadata with the given customized fields. */
    public DWRdbmsMetadata(DWRdbmsMetadata table, List<Map<String, Object>> customizeFields) {
        super(table.getName());
        getFields().addAll(table.getFields());
        primaryKeys.addAll(table.primaryKeys);
        foreignKeys.putAll(table.foreignKeys);
        this.customizeFields.addAll(customizeFields);
    }

    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public Map<String, Map<String, String>> getForeignKeys() {
        return foreignKeys;
    }

    public List<Map<String, Object>> getCustomizeFields() {
        return customizeFields;
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    /** The auto-increment column, or null. */
    public String getAutoIncrementField() {
        return getFields().stream().filter(field -> Boolean.TRUE.equals(field.getValue(AUTO_INCREMENT)))
                .map(DWField::getName).findFirst().orElse(null);
    }
}
