/*
 * Joins two path strings into one, separating segments with single slashes.
 */
package com.drarenor.app.requesthelper.service.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class PathUtils {

    private PathUtils() {

    }
    
    /**
     * 合併路徑
     * @param path1
     * @param path2
     * @return
     */
    public static String concatPath(String path1, String path2) {
        // If one side is empty, the other is returned as given, without normalizing its slashes.
        if (path1 == null || path1.isEmpty()) {
            return path2;
        }

        if (path2 == null || path2.isEmpty()) {
            return path1;
        }

        // Dropping empty pieces removes leading, trailing and doubled slashes: "/api/" and
        // "user//list" give "api/user/list".
        List<String> parts = Arrays.stream(path1.split("/")).filter(part -> !part.isEmpty())
                .collect(Collectors.toList());
        parts.addAll(Arrays.stream(path2.split("/")).filter(part -> !part.isEmpty()).collect(Collectors.toList()));

        return String.join("/", parts);
    }
}
