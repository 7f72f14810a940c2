/*
 * Reads a row permission tree recursively. An object with "elements" becomes a group and any other
 * object a condition. Nested elements go back through the Gson context, and condition values go
 * through toValue.
 */
package com.drarenor.data.permission;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a {@link DWRowPermissionElement}: an object with "elements" is a group (its "logic" AND,
 * the default, or OR), any other a condition that needs "field" and "operator". Numbers keep the
 * digits they are written with.
 */
public class DWRowPermissionElementDeserializer implements JsonDeserializer<DWRowPermissionElement> {

    @Override
    public DWRowPermissionElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (!json.isJsonObject()) {
            throw new JsonParseException("a row permission element is not a JSON object: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        // The presence of "elements" decides, so an object with both elements and field is read as
        // a group and its field is ignored.
        if (object.has("elements")) {
            // The logic is matched in any case, e.g. "or" becomes "OR"; when absent it is AND.
            String logic = object.has("logic") ? object.get("logic").getAsString().toUpperCase() : "AND";
            if (!logic.equals("AND") && !logic.equals("OR")) {
                throw new JsonParseException("a row permission group's logic is AND or OR: " + logic);
            }
            List<DWRowPermissionElement> elements = new ArrayList<>();
            for (JsonElement element : object.getAsJsonArray("elements")) {
                // Each child goes back through the context, so it is read by this same
                // deserializer wherever it is registered for the type.
                elements.add(context.deserialize(element, DWRowPermissionElement.class));
            }
            return new DWRowPermissionElement(logic, elements);
        }
        if (!object.has("field") || !object.has("operator")) {
            throw new JsonParseException("a row permission condition needs field and operator: " + json);
        }
        // The value may be missing, which gives null.
        return new DWRowPermissionElement(object.get("field").getAsString(), object.get("operator").getAsString(),
                toValue(object.get("value"), context));
    }

    private static Object toValue(JsonElement json, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            List<Object> values = new ArrayList<>();
            for (JsonElement item : (JsonArray) json) {
                // Array items go through toValue, so numbers inside a list keep their digits too.
                values.add(toValue(item, context));
            }
            return values;
        }
        if (json.isJsonObject()) {
            // A nested object is read as a Map by the context, so its numbers follow that Gson
            // instance's rules and not toValue's.
            return context.deserialize(json, Map.class);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        // getAsNumber keeps the written digits, so 10 stays integral rather than becoming 10.0.
        return primitive.isNumber() ? primitive.getAsNumber() : primitive.isBoolean() ? primitive.getAsBoolean() : primitive.getAsString();
    }
}
