/*
 * Teaches the shared Gson the data layer's JSON forms by registering adapters with DWGsonProvider.
 * A dataset is read table by table through rows(), which recurses into every array of objects to
 * build detail collections, and it is written back through the row-collection serializer. A query
 * info is created by reflection as the requested class, and each member goes to a fixed handler or
 * to a same-named setter. Conditions, whether standalone or inside a query info, are built
 * recursively by condition().
 */
package com.drarenor.app.json.gson;

import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryOrderby;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWReferenceDataRowCollection;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The JSON forms of the data layer's types in the shared Gson.
 * <ul>
 * <li>DWDataSet: an object of table name to an array of rows; a row is an object of column
 * values, its state under "$state", and an array of objects under a detail table's name holds
 * its detail rows (DWReferenceDataRowCollection). Numbers come as Double.</li>
 * <li>Query infos (DWQueryInfo and its subclasses): {"tableName", "selectFields": [...],
 * "condition", "orderfields": [{"name", "orderby": "asc"|"desc"}], and any other property with a
 * setter, such as "pageNumber", "pageSize", "distinct", "selectWindowId"}.</li>
 * <li>DWQueryCondition: {"joinOperator": "AND"|"OR", "items": [...]}, an item being a nested
 * condition or {"name", "operator" (name or SQL text, "=" by default), "values": [...]}.</li>
 * </ul>
 */
public final class DWDataGsonAdapters {

    private DWDataGsonAdapters() {
    }

    /**
     * Must run before the Gson that handles these types is fetched: each registration rebuilds
     * DWGsonProvider's Gson, and a Gson taken earlier keeps its old adapters.
     */
    public static void register() {
        DWGsonProvider.registerTypeAdapter(DWDataSet.class, new DataSetAdapter());
        // Registered for the whole hierarchy so DWReferenceDataRowCollection is written the same
        // way: each row becomes its value map, "$state" included, and a detail collection held as
        // a value is written by this same adapter as a nested array.
        DWGsonProvider.registerTypeHierarchyAdapter(DWDataRowCollection.class, (JsonSerializer<DWDataRowCollection>) (rows, type, context) -> {
            JsonArray array = new JsonArray();
            rows.forEach(row -> array.add(context.serialize(row.getData())));
            return array;
        });
        // A hierarchy deserializer receives the requested subclass as its type, which queryInfo
        // instantiates instead of the base class.
        DWGsonProvider.registerTypeHierarchyAdapter(DWQueryInfo.class, (JsonDeserializer<DWQueryInfo>) DWDataGsonAdapters::queryInfo);
        DWGsonProvider.registerTypeAdapter(DWQueryCondition.class, (JsonDeserializer<DWQueryCondition>) (json, type, context) ->
                condition(json.getAsJsonObject()));
    }

    static class DataSetAdapter implements JsonSerializer<DWDataSet>, JsonDeserializer<DWDataSet> {

        @Override
        public JsonElement serialize(DWDataSet dataset, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            dataset.getTables().forEach(table -> json.add(table.getName(), context.serialize(table.getRows())));
            return json;
        }

        @Override
        public DWDataSet deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            DWDataSet dataset = new DWDataSet();
            for (Map.Entry<String, JsonElement> table : json.getAsJsonObject().entrySet()) {
                // Each member becomes a new table in member order, so the first member is the
                // primary table; every table value must be an array, which rows() checks.
                rows(table.getValue(), dataset.newTable(table.getKey()).getRows(), context);
            }
            return dataset;
        }

        /**
         * Adds one row per array element, and each element must be an object. A column that
         * isRows() accepts is read as detail rows, recursing into a DWReferenceDataRowCollection
         * named after the column; any other column is read as a plain value.
         */
        private static void rows(JsonElement json, DWDataRowCollection rows, JsonDeserializationContext context) {
            if (!json.isJsonArray()) {
                throw new JsonParseException("a table is not an array of rows");
            }
            for (JsonElement element : json.getAsJsonArray()) {
                DWDataRow row = rows.add(new DWDataRow());
                for (Map.Entry<String, JsonElement> column : element.getAsJsonObject().entrySet()) {
                    JsonElement value = column.getValue();
                    // For example, "lines": [{"qty": 1}] gives a detail collection "lines" with
                    // one row, while "tags": ["a"] stays a list value; an empty array also becomes
                    // an empty detail collection.
                    if (isRows(value)) {
                        DWReferenceDataRowCollection details = new DWReferenceDataRowCollection(column.getKey());
                        rows(value, details, context);
                        row.set(column.getKey(), details);
                    } else {
                        // Gson's plain Object reading: numbers become Double, objects become maps,
                        // arrays become lists, and JSON null becomes null.
                        row.set(column.getKey(), context.deserialize(value, Object.class));
                    }
                }
            }
        }

        private static boolean isRows(JsonElement value) {
            if (!value.isJsonArray()) {
                return false;
            }
            for (JsonElement element : value.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Builds the info first, then applies the members in JSON order. A member with no setter, or a
     * class with neither a public no-argument nor a public String constructor, ends in
     * JsonParseException.
     */
    private static DWQueryInfo queryInfo(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        try {
            Class<?> infoClass = type instanceof Class<?> cls ? cls : DWQueryInfo.class;
            DWQueryInfo info = (DWQueryInfo) (hasNoArgumentConstructor(infoClass) ? infoClass.getConstructor().newInstance()
                    : infoClass.getConstructor(String.class).newInstance((String) null));
            for (Map.Entry<String, JsonElement> member : object.entrySet()) {
                JsonElement value = member.getValue();
                switch (member.getKey()) {
                    case "selectFields" -> info.setSelectFields(context.<List<String>>deserialize(value, List.class));
                    case "condition" -> info.setCondition(condition(value.getAsJsonObject()));
                    // Order entries are appended to the info's existing list. Each needs a "name",
                    // and a missing or null "orderby" means "asc", so {"name": "id"} sorts by id
                    // ascending.
                    case "orderfields" -> value.getAsJsonArray().forEach(order -> info.getOrderfields().add(new DWQueryOrderby(
                            order.getAsJsonObject().get("name").getAsString(), text(order.getAsJsonObject(), "orderby", "asc"))));
                    default -> set(info, member.getKey(), value, context);
                }
            }
            return info;
        } catch (ReflectiveOperationException e) {
            throw new JsonParseException("not a query info: " + e, e);
        }
    }

    private static boolean hasNoArgumentConstructor(Class<?> type) {
        try {
            type.getConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static void set(Object target, String property, JsonElement value, JsonDeserializationContext context)
            throws ReflectiveOperationException {
        // Capitalizes only the first character ("pageSize" looks for setPageSize) and reads the
        // value as the setter's declared parameter type, so a JSON number reaches an int setter as
        // an int.
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                method.invoke(target, (Object) context.deserialize(value, method.getGenericParameterTypes()[0]));
                return;
            }
        }
        throw new JsonParseException("unknown property of a query info: " + property);
    }

    private static DWQueryCondition condition(JsonObject json) {
        DWQueryCondition condition = new DWQueryCondition();
        // Only a case-insensitive "OR" switches the join; an absent, null or any other value keeps
        // AND.
        if ("OR".equalsIgnoreCase(text(json, "joinOperator", "AND"))) {
            condition.ORJoin();
        }
        JsonArray items = json.has("items") ? json.getAsJsonArray("items") : new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            // An item with its own "items" is a nested condition, read recursively with its own
            // join operator.
            if (item.has("items")) {
                condition.addCondition(condition(item));
                continue;
            }
            List<Object> values = new ArrayList<>();
            // "values" wins over "value". An array contributes each of its elements and a scalar
            // contributes one value; when neither member is present, Gson's reading of a null
            // element yields a single null.
            JsonElement given = item.has("values") ? item.get("values") : item.get("value");
            if (given != null && given.isJsonArray()) {
                given.getAsJsonArray().forEach(value -> values.add(DWGsonProvider.getGson().fromJson(value, Object.class)));
            } else {
                values.add(DWGsonProvider.getGson().fromJson(given, Object.class));
            }
            try {
                // A missing name (NullPointerException) or an IllegalArgumentException from the
                // lookups is rethrown as JsonParseException carrying the item text.
                condition.addFieldInfo(item.get("name").getAsString(), DWQueryValueOperator.of(text(item, "operator", "=")), values.toArray());
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new JsonParseException("not a query condition: " + item, e);
            }
        }
        return condition;
    }

    private static String text(JsonObject json, String name, String defaultValue) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : defaultValue;
    }
}
