package com.drarenor.app.resource;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the program's messages file (messages.properties), the one the MessageSource reads.
 */
public final class DWModuleMessageResourceBundleUtils {

    private DWModuleMessageResourceBundleUtils() {
    }

    public static String getString(String key, String defaultValue) {
        try {
            return ResourceBundle.getBundle("messages").getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }
}
