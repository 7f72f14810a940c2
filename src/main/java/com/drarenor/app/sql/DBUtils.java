/*
 * Tells whether the program's database is DM8. The answer comes from JDBC metadata on the first
 * call and is kept in a static field after that.
 */
package com.drarenor.app.sql;

import com.drarenor.app.module.spring.SpringContextUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Facts about the connected database.
 */
public final class DBUtils {

    private static volatile Boolean dm8;

    private DBUtils() {
    }

    /** Whether the program's database is DM8 (Dameng, version 8). */
    public static boolean isDM8() {
        // The check is not locked, so concurrent first calls may each open a connection and store
        // the same answer.
        if (dm8 == null) {
            try (Connection connection = SpringContextUtils.getContext().getBean(DataSource.class).getConnection()) {
                DatabaseMetaData metaData = connection.getMetaData();
                // The product name must start with DM in any case and the major version must be 8.
                dm8 = metaData.getDatabaseProductName().toUpperCase().startsWith("DM") && metaData.getDatabaseMajorVersion() == 8;
            } catch (SQLException e) {
                // A failure is not cached, so the next call tries the database again.
                throw new IllegalStateException("the database cannot be reached", e);
            }
        }
        return dm8;
    }
}
