/*
 * Loads {moduleName}/{fileName} from the class path as UTF-8 properties. A missing resource gives
 * empty properties, and a read error becomes IllegalStateException.
 */
package com.drarenor.app.module.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads a module's own resource files, which lie on the class path under the module's name.
 */
public final class DWModuleResourceUtils {

    private DWModuleResourceUtils() {
    }

    public static Properties getProperties(String moduleName, String fileName) {
        Properties properties = new Properties();
        // Try-with-resources closes the stream even when loading fails.
        try (InputStream in = DWModuleResourceUtils.class.getClassLoader().getResourceAsStream(moduleName + "/" + fileName)) {
            if (in != null) {
                // A UTF-8 reader is used because Properties.load on a bare stream reads
                // ISO-8859-1.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(moduleName + "/" + fileName + " cannot be read", e);
        }
        return properties;
    }
}
