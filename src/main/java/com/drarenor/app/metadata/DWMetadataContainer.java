/*
 * Builds metadata on demand. get() fetches a table's JDBC metadata from the "dw-dao" bean and
 * pairs it with customized-field rows taken from, or added to, the tenant's cache. getUIMetadata()
 * checks the program number, reads the program's JSON file and turns each field's attributes into
 * value attributes.
 */
package com.drarenor.app.metadata;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;
import com.drarenor.app.metadata.ui.DWUIMetadata;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.sql.CustomizeFieldUtil;
import com.drarenor.utils.DWTenantUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands out metadata: a table's (its columns from JDBC metadata and the current tenant's
 * customized fields, cached in CustomizeFieldUtil) and a program's UI metadata, read from
 * {uiMetadataPath}/{programNo}.json: {"fields": [{"name", "attributes": {"ui.tableName", ...}}]}.
 */
public final class DWMetadataContainer {

    /**
     * The tenant condition from DWTenantUtils follows the table-name placeholder, so the table
     * name is the only bind value.
     */
    private static final String SQL_CUSTOMIZE_FIELDS = "select * from dw_customize_field where table_name = ? "
            + DWTenantUtils.getTenantTagByColumnName();

    private DWMetadataContainer() {
    }

    /** The table's metadata, or null where there is no such table. */
    @SuppressWarnings("unchecked")
    public static <T extends DWMetadata> T get(String tableName, Class<T> type) throws Exception {
        DWDao dao = (DWDao) SpringContextUtils.getBean("dw-dao");
        DWRdbmsMetadata table = dao.getTableMetadata(tableName);
        // A table without columns counts as absent, and its customized fields are not queried.
        if (table.getFields().isEmpty()) {
            return null;
        }
        Map<String, Object> cache = CustomizeFieldUtil.getMetadataCacheByTenant();
        // Queried once per table name within the tenant's cache. The copied result stays cached
        // even when it is empty, so later calls skip the query.
        Object fields = cache.computeIfAbsent(tableName, name -> new ArrayList<>(dao.select(SQL_CUSTOMIZE_FIELDS, new Object[] { name })));
        // The result is always a DWRdbmsMetadata; the type argument only fixes the caller's static
        // type.
        return (T) new DWRdbmsMetadata(table, (List<Map<String, Object>>) fields);
    }

    @SuppressWarnings("unchecked")
    public static <T extends DWMetadata> T getUIMetadata(String programNo, Class<T> type) throws Exception {
        // Allowed names hold only letters, digits, "_", "." and "-" and contain no "..", so they
        // can't name a directory or a parent: "SO01.v2" passes, while "../x" and "a/b" fail.
        if (programNo == null || !programNo.matches("[A-Za-z0-9_.-]+") || programNo.contains("..")) {
            throw new DWArgumentException("programNo", "not a program number: " + programNo);
        }
        Path file = Path.of(DWApplicationConfigUtils.getProperty("uiMetadataPath", "metadata/ui"), programNo + ".json");
        if (!Files.isRegularFile(file)) {
            throw new DWArgumentException("programNo", "no UI metadata for " + programNo);
        }
        DWUIMetadata metadata = new DWUIMetadata(programNo);
        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : json.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            DWField uiField = new DWField(field.get("name").getAsString());
            if (field.has("attributes")) {
                field.getAsJsonObject("attributes").entrySet().forEach(attribute ->
                        uiField.setValue(attribute.getKey(), DWGsonProvider.getGson().fromJson(attribute.getValue(), Object.class)));
            }
            metadata.getFields().add(uiField);
        }
        return (T) metadata;
    }
}
