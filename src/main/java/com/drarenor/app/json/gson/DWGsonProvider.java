/*
 * Holds one process-wide Gson built from a static GsonBuilder that is preset with date and
 * stack-trace adapters. Each registration adds an adapter to the builder and swaps in a freshly
 * built Gson, under the class lock because the builder is shared.
 */
package com.drarenor.app.json.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The shared Gson of the program (bean "dw-json-config"): what the dispatcher reads parameters
 * and writes answers with. Adapters registered here apply to every later getGson().
 */
public final class DWGsonProvider {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Dates are written as text in DATE_FORMAT. On reading, a JSON number is taken as epoch
     * milliseconds, and a string is tried against three patterns in turn, the first that parses
     * winning.
     */
    private static final GsonBuilder BUILDER = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
                    new JsonPrimitive(new SimpleDateFormat(DATE_FORMAT).format(date)))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                JsonPrimitive value = json.getAsJsonPrimitive();
                if (value.isNumber()) {
                    return new Date(value.getAsLong());
                }
                String text = value.getAsString();
                for (String format : new String[] { DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" }) {
                    try {
                        // A new SimpleDateFormat is made for each attempt because that class is
                        // not thread-safe; text matching no pattern ends in JsonParseException.
                        return new SimpleDateFormat(format).parse(text);
                    } catch (ParseException e) {
                        // try the next format
                    }
                }
                throw new JsonParseException("not a date: " + text);
            })
            .registerTypeAdapter(StackTraceElement.class, (JsonSerializer<StackTraceElement>) (element, type, context) ->
                    new JsonPrimitive(element.toString()));

    /**
     * Volatile so getGson() sees the Gson rebuilt by the latest registration; a Gson a caller
     * already holds is not updated.
     */
    private static volatile Gson gson = BUILDER.create();

    public static Gson getGson() {
        return gson;
    }

    public static synchronized void registerTypeAdapter(Type type, Object typeAdapter) {
        BUILDER.registerTypeAdapter(type, typeAdapter);
        gson = BUILDER.create();
    }

    public static synchronized void registerTypeHierarchyAdapter(Class<?> type, Object typeAdapter) {
        BUILDER.registerTypeHierarchyAdapter(type, typeAdapter);
        gson = BUILDER.create();
    }
}
