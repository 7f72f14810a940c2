/*
 * Each select builds a SqlText, whose text and parameter list grow together, runs it through the
 * JdbcTemplate, and turns the result maps into DWDataRows before recursing into cascaded detail
 * tables. Each execute opens one transaction and passes every table of the dataset to save. save
 * recurses into the rows' nested detail collections and calls insert, update or delete, each of
 * which ends in write, so the statement is logged when operationLogged is set. Table metadata is
 * read through JDBC once per table name and cached for all calls. Keys generated during one
 * execute call are kept so that later rows can take them as foreign keys.
 */
package com.drarenor.app.dao;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWReferenceDataRowCollection;
import com.drarenor.app.data.exceptions.DWDataOptimisticLockingException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.metadata.DWField;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

/**
 * Reads and writes the program's database with Spring's JDBC support, so its statements join
 * the transaction of "dw-transactionManager" where one is open.
 * <ul>
 * <li>select: a query info (condition, order, fields, distinct, paging) on its table, or on the
 * SQL given (then the table is the one the SQL selects from); cascaded detail rows are nested in
 * each master row under the detail table's name and listed as a table of the dataset.</li>
 * <li>execute: rows in state C insert, U update and D delete by primary key (by the given
 * columns where the table has none); a row's detail rows save after it (before it when it is
 * deleted). A U or D row carrying a version is matched on it, an update sets it one higher,
 * and where nothing matches DWDataOptimisticLockingException is thrown.</li>
 * <li>Tenants: a table with the tenant column is filled and filtered with the current tenant
 * unless the option turns tenants off; SQL text has its tenant tags replaced
 * (DWTenantUtils).</li>
 * <li>Management fields (create_by, create_date, modified_by, modified_date) are filled from
 * the profile and the clock where the table has them, unless the option turns them off.</li>
 * </ul>
 * Foreign keys between tables, read through JDBC metadata, are the master-detail relations.
 */
public class DWDao {

    /**
     * Accepts a plain identifier or one qualified name such as t.name; anything with spaces,
     * quotes, parentheses or operators fails, which lets user-given field and table names go into
     * the SQL text.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)?");

    /**
     * Takes the name after the first FROM that is followed by one, skipping an optional backtick;
     * a qualified name keeps its qualifier.
     */
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+`?([A-Za-z0-9_$.]+)");

    private static final String TENANT = DWTenantUtils.TENANT_COLUMN;

    private static final String VERSION = "version";

    /**
     * JDBC type codes that a version column must have for a row to be matched on its version.
     */
    private static final Set<Integer> NUMERIC_TYPES = Set.of(Types.TINYINT, Types.SMALLINT, Types.INTEGER,
            Types.BIGINT, Types.DECIMAL, Types.NUMERIC);

    private final JdbcTemplate jdbc;

    private final PlatformTransactionManager transactionManager;

    private final boolean operationLogged;

    /**
     * Shared by every call on this DAO, hence a concurrent map; keyed by the table name exactly as
     * given.
     */
    private final Map<String, DWRdbmsMetadata> tables = new ConcurrentHashMap<>();

    /**
     * @param operationLogged whether its writes count for the operation log of the call
     */
    public DWDao(DataSource dataSource, PlatformTransactionManager transactionManager, boolean operationLogged) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.transactionManager = transactionManager;
        this.operationLogged = operationLogged;
    }

    // ---------------------------------------------------------------- select

    public DWDataSet select(DWQueryInfo queryInfo) throws Exception {
        return select(queryInfo, (String) null, new DWDataSetOperationOption());
    }

    public DWDataSet select(DWQueryInfo queryInfo, DWDataSetOperationOption option) throws Exception {
        return select(queryInfo, null, option);
    }

    public DWDataSet select(DWQueryInfo queryInfo, String sql) throws Exception {
        return select(queryInfo, sql, new DWDataSetOperationOption());
    }

    public DWDataSet select(DWQueryInfo queryInfo, String sql, DWDataSetOperationOption option) throws Exception {
        DWDataSet dataset = new DWDataSet();
        // false means no count query runs; the -1 that query returns is dropped.
        query(queryInfo, sql, null, option, dataset, false);
        return dataset;
    }

    /** The query on the SQL given, whose "?" take the parameters in order. */
    public DWDataSet select(DWQueryInfo queryInfo, String sql, Object[] params) throws Exception {
        DWDataSet dataset = new DWDataSet();
        query(queryInfo, sql, params, new DWDataSetOperationOption(), dataset, false);
        return dataset;
    }

    public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo queryInfo, DWDataSetOperationOption option) throws Exception {
        return page(queryInfo, null, option);
    }

    public DWPaginationQueryResult selectWithPage(DWPagableQueryInfo queryInfo, String sql) throws Exception {
        return page(queryInfo, sql, new DWDataSetOperationOption());
    }

    public List<Map<String, Object>> select(String sql) {
        return select(sql, new Object[0]);
    }

    public List<Map<String, Object>> select(String sql, Object[] params) {
        // Tenant tags are always replaced with the current tenant here, and dates in the rows are
        // converted by readRow.
        SqlText statement = tagged(sql, params, true);
        return jdbc.queryForList(statement.text(), statement.params.toArray()).stream().map(DWDao::readRow).toList();
    }

    // ---------------------------------------------------------------- update

    public int update(String sql) {
        return update(null, sql, new Object[0]);
    }

    public int update(String sql, Object[] params) {
        return update(null, sql, params);
    }

    public int update(DWDataSetOperationOption option, String sql, Object[] params) {
        // A null option means tenants are on; the statement is logged like any other write.
        return write(tagged(sql, params, option == null || option.isTenantEnabled()));
    }

    // ---------------------------------------------------------------- execute

    public DWSQLExecutionResult execute(DWDataSet dataset) throws Exception {
        return execute(dataset, new DWDataSetOperationOption());
    }

    public DWSQLExecutionResult execute(DWDataSet dataset, DWDataSetOperationOption option) throws Exception {
        DWSQLExecutionResult result = new DWSQLExecutionResult();
        Map<String, Object> generatedKeys = new HashMap<>();
        // One transaction covers all tables. Any failure rolls back everything written before it
        // and is rethrown, and the commit runs only after every table is saved. Tables save in the
        // dataset's order and share generatedKeys, so a table whose rows take another table's
        // generated key must come after that table.
        TransactionStatus status = transactionManager.getTransaction(TransactionDefinition.withDefaults());
        try {
            for (DWDataTable table : dataset.getTables()) {
                save(table.getName(), table.getRows(), null, null, option, result, generatedKeys);
            }
        } catch (Throwable e) {
            transactionManager.rollback(status);
            throw e;
        }
        transactionManager.commit(status);
        return result;
    }

    /** The table's columns, keys and foreign keys from JDBC metadata; no fields where it does not exist. */
    public DWRdbmsMetadata getTableMetadata(String tableName) {
        DWRdbmsMetadata metadata = tables.get(tableName);
        if (metadata == null) {
            metadata = jdbc.execute((ConnectionCallback<DWRdbmsMetadata>) connection -> readMetadata(connection, tableName));
            // Only a table with columns is cached; a missing table yields empty metadata and is
            // read again on the next call.
            if (!metadata.getFields().isEmpty()) {
                tables.put(tableName, metadata);
            }
        }
        return metadata;
    }

    private void save(String tableName, DWDataRowCollection rows, String masterTable, DWDataRow master,
            DWDataSetOperationOption option, DWSQLExecutionResult result, Map<String, Object> generatedKeys) throws Exception {
        // existing checks the name and rejects an unknown table before any row of it is written.
        DWRdbmsMetadata table = existing(tableName);
        // Only detail rows, reached through saveDetails, link to a master; top-level rows have no
        // links.
        Map<String, String> masterLinks = master == null ? Map.of() : links(tableName, masterTable);
        Set<String> sources = option.getInsertOption().getAutoIncrementOption().getSources();
        for (DWDataRow row : rows) {
            String state = row.getState();
            if ("C".equals(state)) {
                // A new detail row takes the master's referenced values into its foreign key
                // columns unless it already has them. The master is saved first, so a key that
                // insert generated for it is already in its data. Example: column order_id
                // referencing master column id, with the master's id 7, puts order_id 7 in the
                // row.
                masterLinks.forEach((column, referenced) -> row.getData().putIfAbsent(column, master.getData().get(referenced)));
                // Only tables listed as auto-increment sources fill keys from the last keys that
                // other sources generated.
                if (sources.contains(tableName)) {
                    fillGeneratedKeys(table, row, sources, generatedKeys);
                }
            }
            // A deleted row removes its nested details first, then the cascaded detail tables by
            // its key values, and only then itself, so detail rows are gone before their master.
            if ("D".equals(state)) {
                saveDetails(tableName, row, option, result, generatedKeys);
                for (String detail : option.getCascadeDeletings(tableName)) {
                    SqlText delete = new SqlText("DELETE FROM " + detail + " WHERE 1=1");
                    links(detail, tableName).forEach((column, referenced) -> delete.add(" AND " + column + " = ?", row.getData().get(referenced)));
                    tenantCondition(delete, existing(detail), option);
                    result.addAffectedRows(write(delete));
                }
                result.addAffectedRows(delete(table, row, option));
            } else {
                // Any state other than U, including none, is inserted; details save after the row
                // so they can take its keys.
                result.addAffectedRows("U".equals(state) ? update(table, row, option) : insert(table, row, option, result, generatedKeys));
                saveDetails(tableName, row, option, result, generatedKeys);
            }
        }
    }

    private void saveDetails(String tableName, DWDataRow row, DWDataSetOperationOption option, DWSQLExecutionResult result,
            Map<String, Object> generatedKeys) throws Exception {
        // Every value that is a nested detail collection saves as rows of its own table with this
        // row as master; other values are columns of this row.
        for (Object value : new ArrayList<>(row.getData().values())) {
            if (value instanceof DWReferenceDataRowCollection details) {
                save(details.getTableName(), details, tableName, row, option, result, generatedKeys);
            }
        }
    }

    /** A row of a source table lacking its foreign key to another source table takes that table's last generated key. */
    private void fillGeneratedKeys(DWRdbmsMetadata table, DWDataRow row, Set<String> sources, Map<String, Object> generatedKeys) {
        // Foreign keys are grouped by referenced table. Only a source table that has already
        // generated a key in this execute call counts, and only columns that point at its
        // auto-increment column take that key, unless the row already has a value.
        table.getForeignKeys().forEach((referencedTable, columns) -> {
            if (sources.contains(referencedTable) && generatedKeys.containsKey(referencedTable)) {
                String generated = getTableMetadata(referencedTable).getAutoIncrementField();
                columns.forEach((column, referenced) -> {
                    if (referenced.equals(generated)) {
                        row.getData().putIfAbsent(column, generatedKeys.get(referencedTable));
                    }
                });
            }
        });
    }

    private int insert(DWRdbmsMetadata table, DWDataRow row, DWDataSetOperationOption option, DWSQLExecutionResult result,
            Map<String, Object> generatedKeys) {
        // Only values of the table's columns are kept. With tenants on, the current tenant
        // replaces any tenant value in the row, and management fields overwrite any given values.
        Map<String, Object> values = columnValues(table, row);
        if (option.isTenantEnabled() && table.hasField(TENANT)) {
            values.put(TENANT, DWTenantUtils.getCurrentTenantSid());
        }
        managementValues(table, option, values, "create_by", "create_date", "modified_by", "modified_date");
        // Example: values {code, name} give INSERT INTO t (code, name) VALUES (?, ?), with the
        // values as parameters in the same order.
        SqlText insert = new SqlText("INSERT INTO " + table.getName() + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", values.keySet().stream().map(column -> "?").toList()) + ")");
        insert.params.addAll(values.values());
        String generated = table.getAutoIncrementField();
        // A plain insert runs when the table has no auto-increment column or the row brings its
        // own value for it.
        if (generated == null || row.get(generated) != null) {
            return write(insert);
        }
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        // The statement is built by hand so the driver returns generated keys; parameters bind in
        // placeholder order.
        int count = jdbc.update(connection -> {
            PreparedStatement statement = connection.prepareStatement(insert.text(), Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < insert.params.size(); i++) {
                statement.setObject(i + 1, insert.params.get(i));
            }
            return statement;
        }, keyHolder);
        // write is bypassed here, so the statement is logged explicitly.
        record(insert);
        // The first value of the first key row becomes the new key. It is set in the row, kept as
        // this table's latest key for fillGeneratedKeys, and reported in the result.
        Object key = keyHolder.getKeyList().get(0).values().iterator().next();
        row.set(generated, key);
        generatedKeys.put(table.getName(), key);
        result.addGeneratedKeys(table.getName(), List.of(key));
        return count;
    }

    private int update(DWRdbmsMetadata table, DWDataRow row, DWDataSetOperationOption option) throws Exception {
        List<String> keys = keyColumns(table, row, false);
        boolean versioned = versioned(table, row);
        Map<String, Object> values = columnValues(table, row);
        values.keySet().removeAll(keys);
        // Keys go into the WHERE clause, not SET, and an update never changes the tenant, version
        // or creation fields.
        values.keySet().removeAll(List.of(TENANT, VERSION, "create_by", "create_date"));
        // With nothing to set and no version to raise, no statement runs and 0 rows count.
        // Management fields are added after this check, so they alone never cause an update.
        if (values.isEmpty() && !versioned) {
            return 0;
        }
        managementValues(table, option, values, "modified_by", "modified_date");
        SqlText update = new SqlText("UPDATE " + table.getName() + " SET ");
        List<String> assignments = new ArrayList<>(values.keySet().stream().map(column -> column + " = ?").toList());
        // Example: row {id 5, name x, version 3} on a table keyed by id gives UPDATE t SET name =
        // ?, version = version + 1 WHERE 1=1 AND id = ? AND version = ? with parameters x, 5, 3.
        // Modification fields join SET, and a tenant condition comes before the version one, where
        // the table has them.
        if (versioned) {
            assignments.add(VERSION + " = " + VERSION + " + 1");
        }
        update.add(String.join(", ", assignments) + " WHERE 1=1");
        update.params.addAll(values.values());
        return matched(table, row, keyCondition(update, table, row, keys, option, versioned), versioned);
    }

    private int delete(DWRdbmsMetadata table, DWDataRow row, DWDataSetOperationOption option) throws Exception {
        boolean versioned = versioned(table, row);
        SqlText delete = new SqlText("DELETE FROM " + table.getName() + " WHERE 1=1");
        // For deleting, the key falls back to all of the row's columns when the table has no
        // primary key.
        return matched(table, row, keyCondition(delete, table, row, keyColumns(table, row, true), option, versioned), versioned);
    }

    private SqlText keyCondition(SqlText statement, DWRdbmsMetadata table, DWDataRow row, List<String> keys,
            DWDataSetOperationOption option, boolean versioned) {
        // Key values pass through value, so a map or list key compares as JSON text.
        keys.forEach(column -> statement.add(" AND " + column + " = ?", value(row.get(column))));
        tenantCondition(statement, table, option);
        if (versioned) {
            // Matches the version the row was read with; if the database's version has changed,
            // the statement matches nothing.
            statement.add(" AND " + VERSION + " = ?", row.getData().get(VERSION));
        }
        return statement;
    }

    private int matched(DWRdbmsMetadata table, DWDataRow row, SqlText statement, boolean versioned) throws Exception {
        int count = write(statement);
        // Only a versioned statement that matches no row throws; an unversioned one that matches
        // nothing returns 0.
        if (versioned && count == 0) {
            throw new DWDataOptimisticLockingException(table.getName() + ": no row matches " + row.getData());
        }
        return count;
    }

    /** The primary key without the tenant column; where the table has none, for deleting, the row's columns. */
    private List<String> keyColumns(DWRdbmsMetadata table, DWDataRow row, boolean deleting) throws DWArgumentException {
        List<String> keys = new ArrayList<>(table.getPrimaryKeys());
        // The tenant column is left out because tenantCondition matches it instead.
        keys.remove(TENANT);
        // Example: a table without a primary key and a row {a 1, b 2, version 4} with a numeric
        // version column deletes WHERE a = ? AND b = ? AND version = ?.
        if (keys.isEmpty() && deleting) {
            keys.addAll(columnValues(table, row).keySet());
            keys.removeAll(List.of(TENANT, VERSION));
        }
        for (String key : keys) {
            // Every key needs a value; a null would be compared with = and could match no row.
            if (row.get(key) == null) {
                throw new DWArgumentException("dataset", table.getName() + ": the key " + key + " of a row is missing");
            }
        }
        // Reached by an update on a table without a primary key, or by a delete of a row with no
        // column values.
        if (keys.isEmpty()) {
            throw new DWArgumentException("dataset", table.getName() + ": a row has no key");
        }
        return keys;
    }

    private static boolean versioned(DWRdbmsMetadata table, DWDataRow row) {
        DWField version = table.getField(VERSION);
        // All three must hold: the row carries a version, the table has that column, and the
        // column's JDBC type is numeric; otherwise the row is matched by its key alone.
        return row.get(VERSION) != null && version != null && NUMERIC_TYPES.contains(version.getValue(DWRdbmsMetadata.TYPE));
    }

    /** The row's values of the table's columns, in the row's order. */
    private static Map<String, Object> columnValues(DWRdbmsMetadata table, DWDataRow row) {
        Map<String, Object> values = new LinkedHashMap<>();
        row.getData().forEach((column, value) -> {
            // Skips entries that are not columns of the table, and nested detail collections or
            // datasets, which save separately.
            if (table.hasField(column) && !(value instanceof DWDataRowCollection) && !(value instanceof DWDataSet)) {
                values.put(column, value(value));
            }
        });
        return values;
    }

    private static void managementValues(DWRdbmsMetadata table, DWDataSetOperationOption option, Map<String, Object> values,
            String... columns) {
        // When the option turns management fields off, any management values given in the row are
        // written as they are.
        if (!option.isManagementFieldEnabled()) {
            return;
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (String column : columns) {
            if (table.hasField(column)) {
                // _by columns take the profile's userId and the others take one shared timestamp,
                // so the times in one statement agree.
                values.put(column, column.endsWith("_by") ? DWServiceContext.getContext().getProfile().get("userId") : now);
            }
        }
    }

    /** A value as JDBC takes it: maps and lists as JSON text. */
    private static Object value(Object value) {
        return value instanceof Map || value instanceof Collection ? DWGsonProvider.getGson().toJson(value) : value;
    }

    /** The detail's foreign key columns to the master, without the tenant column, to the master's columns. */
    private Map<String, String> links(String detail, String master) throws DWArgumentException {
        // JDBC groups foreign keys under the referenced table's name as the database reports it,
        // so the master's name has to match that name.
        Map<String, String> columns = existing(detail).getForeignKeys().get(master);
        if (columns == null) {
            throw new DWArgumentException("option", detail + " has no foreign key to " + master);
        }
        Map<String, String> links = new LinkedHashMap<>(columns);
        links.remove(TENANT);
        return links;
    }

    private DWRdbmsMetadata existing(String tableName) throws DWArgumentException {
        DWRdbmsMetadata table = getTableMetadata(name(tableName));
        if (table.getFields().isEmpty()) {
            throw new DWArgumentException("tableName", "table not found: " + tableName);
        }
        return table;
    }

    // ---------------------------------------------------------------- queries

    private DWPaginationQueryResult page(DWPagableQueryInfo queryInfo, String sql, DWDataSetOperationOption option) throws Exception {
        DWDataSet dataset = new DWDataSet();
        long count = query(queryInfo, sql, null, option, dataset, true);
        return new DWPaginationQueryResult(queryInfo.getPageNumber(), queryInfo.getPageSize(), count, dataset);
    }

    /** Fills the dataset with the rows of the query; gives the count of all its rows where paged. */
    private long query(DWQueryInfo queryInfo, String sql, Object[] params, DWDataSetOperationOption option, DWDataSet dataset, boolean paged)
            throws Exception {
        String tableName = queryInfo.getTableName();
        // With only SQL given, the table is taken from the text after FROM; it names the dataset's
        // table and the master for cascades.
        if (tableName == null && sql != null) {
            Matcher from = FROM.matcher(sql);
            tableName = from.find() ? from.group(1) : null;
        }
        if (tableName == null) {
            throw new DWArgumentException("queryInfo", "the query names no table");
        }
        boolean distinct = queryInfo instanceof DWPagableQueryInfo pagable && pagable.isDistinct();
        List<String> fields = queryInfo.getSelectFields() == null ? List.of() : queryInfo.getSelectFields();
        // Each selected field is checked as a name before it goes into the SQL text.
        for (String field : fields) {
            name(field);
        }
        SqlText select = new SqlText("SELECT " + (distinct ? "DISTINCT " : "") + (fields.isEmpty() ? "*" : String.join(", ", fields)) + " FROM ");
        if (sql == null) {
            select.add(existing(tableName).getName());
        } else {
            // The given SQL becomes a subquery named dw_query with its tenant tags replaced.
            // Conditions and order then apply to its columns, and no tenant condition is added
            // outside it.
            SqlText inner = tagged(sql, params, option.isTenantEnabled());
            select.add("(" + inner.text() + ") dw_query", inner.params.toArray());
        }
        select.add(" WHERE 1=1");
        if (queryInfo.getCondition() != null && !queryInfo.getCondition().getItems().isEmpty()) {
            condition(queryInfo.getCondition(), select.add(" AND "));
        }
        if (sql == null) {
            tenantCondition(select, existing(tableName), option);
        }
        long count = -1;
        if (paged) {
            // Counted before ORDER BY and LIMIT are added, so the count covers every matching row,
            // not only the page.
            count = jdbc.queryForObject("SELECT COUNT(*) FROM (" + select.text() + ") dw_count", Long.class, select.params.toArray());
        }
        List<String> order = new ArrayList<>();
        for (DWQueryOrderby orderby : queryInfo.getOrderfields()) {
            // Any order word other than desc sorts ascending.
            order.add(name(orderby.getName()) + ("desc".equalsIgnoreCase(orderby.getOrderby()) ? " DESC" : " ASC"));
        }
        if (!order.isEmpty()) {
            select.add(" ORDER BY " + String.join(", ", order));
        }
        if (queryInfo instanceof DWPagableQueryInfo pagable && pagable.getPageSize() > 0) {
            // Example: page 3 with size 20 gives LIMIT 40, 20. A page number below 1 counts as
            // page 1, and a size of 0 or less reads all rows.
            select.add(" LIMIT ?, ?", (long) (Math.max(pagable.getPageNumber(), 1) - 1) * pagable.getPageSize(), pagable.getPageSize());
        }
        List<DWDataRow> rows = rows(select);
        // Rows append to an existing table of that name, so cascades and repeated queries into one
        // dataset accumulate.
        DWDataTable table = dataset.containsTable(tableName) ? dataset.getTable(tableName) : dataset.newTable(tableName);
        rows.forEach(table.getRows()::add);
        cascade(tableName, rows, option, dataset);
        return count;
    }

    /** Nests each master row's detail rows under the detail table's name, and lists them in the dataset. */
    private void cascade(String masterTable, List<DWDataRow> masters, DWDataSetOperationOption option, DWDataSet dataset)
            throws Exception {
        // One query runs per master row and detail table, recursing into the detail's own
        // cascades. Each detail row is both nested in its master and listed in the dataset's table
        // for that detail.
        for (String detail : option.getCascadeQueries(masterTable)) {
            Map<String, String> links = links(detail, masterTable);
            DWDataTable listed = dataset.containsTable(detail) ? dataset.getTable(detail) : dataset.newTable(detail);
            for (DWDataRow master : masters) {
                SqlText select = new SqlText("SELECT * FROM " + detail + " WHERE 1=1");
                links.forEach((column, referenced) -> select.add(" AND " + column + " = ?", master.getData().get(referenced)));
                tenantCondition(select, existing(detail), option);
                DWReferenceDataRowCollection details = new DWReferenceDataRowCollection(detail);
                List<DWDataRow> rows = rows(select);
                rows.forEach(row -> listed.getRows().add(details.add(row)));
                master.set(detail, details);
                cascade(detail, rows, option, dataset);
            }
        }
    }

    /** Adds the query condition: comparisons and nested groups, joined by the group's operator. */
    private static void condition(DWQueryCondition condition, SqlText statement) throws DWArgumentException {
        statement.add("(");
        // before marks where this group's items start, so a joiner goes only between items and an
        // empty group becomes (1=1).
        int before = statement.sql.length();
        for (Object item : condition.getItems()) {
            if (statement.sql.length() > before) {
                statement.add(" " + ("OR".equalsIgnoreCase(condition.getJoinOperator()) ? "OR" : "AND") + " ");
            }
            if (item instanceof DWQueryCondition group) {
                condition(group, statement);
            } else {
                DWQueryField field = (DWQueryField) item;
                String name = name(field.getName());
                List<Object> values = new ArrayList<>();
                // No values means a single null, which gives IS NULL; collections among the values
                // are flattened, so [1, [2, 3]] gives 1, 2, 3.
                for (Object value : field.getValues() == null ? new Object[] { null } : field.getValues()) {
                    if (value instanceof Collection<?> collection) {
                        values.addAll(collection);
                    } else {
                        values.add(value);
                    }
                }
                DWQueryValueOperator operator = field.getOperator() == null ? DWQueryValueOperator.EQUALS : field.getOperator();
                if (operator == DWQueryValueOperator.IN) {
                    // An empty IN list becomes 1=0 and matches nothing. Example: an OR group of a
                    // = 1 and b IN (2, 3) gives (a = ? OR b IN (?, ?)).
                    statement.add(values.isEmpty() ? "1=0" : name + " IN (" + String.join(", ", values.stream().map(value -> "?").toList()) + ")",
                            values.toArray());
                } else if (values.isEmpty() || values.get(0) == null) {
                    // A null first value gives IS NOT NULL for NOT_EQUALS and IS NULL for every
                    // other operator; otherwise only the first value is used.
                    statement.add(name + (operator == DWQueryValueOperator.NOT_EQUALS ? " IS NOT NULL" : " IS NULL"));
                } else {
                    statement.add(name + " " + operator.getSql() + " ?", values.get(0));
                }
            }
        }
        statement.add(statement.sql.length() > before ? ")" : "1=1)");
    }

    private static void tenantCondition(SqlText statement, DWRdbmsMetadata table, DWDataSetOperationOption option) {
        if (option.isTenantEnabled() && table.hasField(TENANT)) {
            statement.add(" AND " + TENANT + " = ?", DWTenantUtils.getCurrentTenantSid());
        }
    }

    private static String name(String name) throws DWArgumentException {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new DWArgumentException("queryInfo", "not a field or table name: " + name);
        }
        return name;
    }

    // ---------------------------------------------------------------- JDBC

    private List<DWDataRow> rows(SqlText statement) {
        // Each result map becomes a DWDataRow, with dates converted by readRow.
        return jdbc.queryForList(statement.text(), statement.params.toArray()).stream().map(row -> new DWDataRow(readRow(row))).toList();
    }

    private int write(SqlText statement) {
        int count = jdbc.update(statement.text(), statement.params.toArray());
        record(statement);
        return count;
    }

    private void record(SqlText statement) {
        if (operationLogged) {
            // Logs the SQL text together with its parameter list in placeholder order.
            DWOperationLog.record(statement.text(), statement.params);
        }
    }

    /** A row as read: column names as the database gives them, times as java.util.Date. */
    private static Map<String, Object> readRow(Map<String, Object> row) {
        Map<String, Object> values = new LinkedHashMap<>();
        row.forEach((column, value) -> {
            // Timestamp and java.sql.Date extend java.util.Date, so the cast holds; the copy keeps
            // the milliseconds.
            if (value instanceof Timestamp || value instanceof java.sql.Date) {
                value = new Date(((Date) value).getTime());
            } else if (value instanceof LocalDateTime time) {
                // LocalDateTime carries no zone, so the JVM's default zone is assumed.
                value = Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
            }
            values.put(column, value);
        });
        return values;
    }

    private static DWRdbmsMetadata readMetadata(Connection connection, String tableName) throws SQLException {
        DWRdbmsMetadata table = new DWRdbmsMetadata(tableName);
        DatabaseMetaData metaData = connection.getMetaData();
        String catalog = connection.getCatalog();
        // getColumns takes a name pattern in which _ and % are wildcards, so rows of other tables
        // whose names fit it are dropped by the exact name check.
        try (ResultSet columns = metaData.getColumns(catalog, null, tableName, null)) {
            while (columns.next()) {
                if (tableName.equals(columns.getString("TABLE_NAME"))) {
                    table.getFields().add(new DWField(columns.getString("COLUMN_NAME"))
                            .setValue(DWRdbmsMetadata.TYPE, columns.getInt("DATA_TYPE"))
                            .setValue("rdbms.typeName", columns.getString("TYPE_NAME"))
                            .setValue("rdbms.size", columns.getInt("COLUMN_SIZE"))
                            .setValue("rdbms.nullable", columns.getInt("NULLABLE") == DatabaseMetaData.columnNullable)
                            .setValue(DWRdbmsMetadata.AUTO_INCREMENT, "YES".equals(columns.getString("IS_AUTOINCREMENT"))));
                }
            }
        }
        // Sorted by KEY_SEQ, so a composite key keeps its declared column order.
        Map<Integer, String> keys = new TreeMap<>();
        try (ResultSet primaryKeys = metaData.getPrimaryKeys(catalog, null, tableName)) {
            while (primaryKeys.next()) {
                keys.put(primaryKeys.getInt("KEY_SEQ"), primaryKeys.getString("COLUMN_NAME"));
            }
        }
        table.getPrimaryKeys().addAll(keys.values());
        try (ResultSet foreignKeys = metaData.getImportedKeys(catalog, null, tableName)) {
            while (foreignKeys.next()) {
                // Each foreign key column maps to the column it references, grouped by referenced
                // table; two foreign keys to the same table merge into one map.
                table.getForeignKeys().computeIfAbsent(foreignKeys.getString("PKTABLE_NAME"), name -> new LinkedHashMap<>())
                        .put(foreignKeys.getString("FKCOLUMN_NAME"), foreignKeys.getString("PKCOLUMN_NAME"));
            }
        }
        return table;
    }

    /**
     * SQL text with its tenant tags replaced and its parameters in order: "${tenantsid}" by the
     * current tenant's condition, "-${tenantsid}" by nothing, the insert tags by the tenant column
     * and value; with tenants off, every tag by nothing.
     */
    static SqlText tagged(String sql, Object[] params, boolean tenantEnabled) {
        String condition = DWTenantUtils.getTenantTagByColumnName();
        // Each tag pairs with its replacement; a replacement that contains ? takes the current
        // tenant as its parameter at that point.
        String[][] tags = { { "-" + condition, "" }, { condition, " AND " + TENANT + " = ? " },
                { DWTenantUtils.getSqlTenantNameTag(), ", " + TENANT }, { DWTenantUtils.getSqlTenantValueTag(), ", ? " } };
        SqlText statement = new SqlText("");
        int next = 0;
        char quote = 0;
        // Scans character by character, tracking whether it is inside a quoted literal or
        // identifier. Tags and ? are recognised only outside quotes, and a doubled quote simply
        // closes and reopens the literal.
        scan: for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote == 0) {
                for (String[] tag : tags) {
                    if (sql.startsWith(tag[0], i)) {
                        // Skips the rest of the tag. With tenants off, or for the removal tag,
                        // nothing is written in its place.
                        i += tag[0].length() - 1;
                        if (tenantEnabled && !tag[1].isEmpty()) {
                            statement.add(tag[1], tag[1].contains("?") ? new Object[] { DWTenantUtils.getCurrentTenantSid() } : new Object[0]);
                        }
                        continue scan;
                    }
                }
                // Each ? outside quotes takes the next given parameter, so given and tenant
                // parameters stay in placeholder order. Example: a = ?, then the condition tag,
                // then b = ? with parameters 1, 2 gives parameters 1, tenant, 2. Placeholders
                // beyond the given parameters take nothing.
                if (c == '?' && params != null && next < params.length) {
                    statement.params.add(params[next++]);
                }
                // A quote character opens a quoted span; the character itself is still appended
                // below.
                quote = c == '\'' || c == '"' || c == '`' ? c : 0;
            } else if (c == quote) {
                quote = 0;
            }
            statement.sql.append(c);
        }
        return statement;
    }

    /** SQL text and its parameters. */
    static final class SqlText {

        /**
         * Text and params must stay in step: each ? added to sql has its value added to params in
         * the same call.
         */
        final StringBuilder sql;

        final List<Object> params = new ArrayList<>();

        SqlText(String sql) {
            this.sql = new StringBuilder(sql);
        }

        SqlText add(String text, Object... values) {
            sql.append(text);
            params.addAll(Arrays.asList(values));
            return this;
        }

        String text() {
            return sql.toString();
        }
    }
}
