package com.drarenor.app.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The program's settings: application.properties on the class path, with system properties over
 * it. Works before and without the Spring context, as static initializers read it.
 */
public final class DWApplicationConfigUtils {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = DWApplicationConfigUtils.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null) {
                PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("application.properties cannot be read", e);
        }
    }

    private DWApplicationConfigUtils() {
    }

    public static String getProperty(String name) {
        return System.getProperty(name, PROPERTIES.getProperty(name));
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }
}
