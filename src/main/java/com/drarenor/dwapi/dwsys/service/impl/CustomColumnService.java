/*
 * Stores and reads column configurations in the dw_custom_column table, keyed by table id and user
 * id, where an empty user id marks a table's default row. post and postDefault settle the user id
 * and pass the request map to updateConfigCore. updateConfigCore turns the config into JSON,
 * checks for an existing row and then runs either an INSERT or an UPDATE. The get methods go
 * through selectConfigCore, which reads both the user row and the default row and turns each
 * stored config string back into a map. The delete methods build a dataset row in state "D" for
 * the DAO to execute, and any method without an explicit user id takes it from the service context
 * profile, falling back to "".
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.DBUtils;
import com.drarenor.dwapi.dwsys.service.ICustomColumnService;
import com.drarenor.utils.DWTenantUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class CustomColumnService implements ICustomColumnService{

    private static final String KEY_TABLE_ID = "tableId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_DEFAULT_CONFIG = "default_config";
    private static final String KEY_USER_CONFIG = "user_config";

    private static final String DB_KEY_TABLE_ID = "table_id";
    private static final String DB_KEY_USER_ID = "userid";
    private static final String DB_KEY_CONFIG = "config";

    private static final String TABLE_CUSTOM_COLUMN = "dw_custom_column";

    /**
     * This upsert binds its placeholders in the order table id, config, user id, and then config
     * again for the duplicate-key update; tenant name and value tags from DWTenantUtils are
     * spliced into the column and value lists.
     */
    private static final String STATEMENT_INSERT_CUSTOM_COLUMN = new StringBuilder()
            .append("INSERT INTO ")
            .append(TABLE_CUSTOM_COLUMN)
            .append(" (")
            .append(DB_KEY_TABLE_ID)
            .append(",")
            .append(DB_KEY_CONFIG)
            .append(",")
            .append(DB_KEY_USER_ID)
            .append(DWTenantUtils.getSqlTenantNameTag())
            .append(") ")
            .append("VALUES (?, ?, ?")
            .append(DWTenantUtils.getSqlTenantValueTag())
            .append(") ")
            .append("ON DUPLICATE KEY UPDATE ")
            .append(DB_KEY_CONFIG)
            .append("=?")
            .toString();

    /**
     * The column order config, table_id, userid matches the parameter array built in
     * updateConfigCore.
     */
    static final String INSERT_STATEMENT = new StringBuilder()
            .append("INSERT INTO ")
            .append(TABLE_CUSTOM_COLUMN)
            .append(" ( ")
            .append(DB_KEY_CONFIG).append(", ")
            .append(DB_KEY_TABLE_ID).append(", ")
            .append(DB_KEY_USER_ID).append(" ")
            .append(DWTenantUtils.getSqlTenantNameTag())
            .append(") ")
            .append(" VALUES (?, ?, ?")
            .append(DWTenantUtils.getSqlTenantValueTag())
            .append(") ")
            .toString();

    /**
     * The placeholders run config, table id, user id, the same order as INSERT_STATEMENT, so
     * updateConfigCore can pass one parameter array to whichever statement it picks; the tenant
     * condition comes from DWTenantUtils.
     */
    static final String UPDATE_STATEMENT = new StringBuilder()
            .append("UPDATE ")
            .append(TABLE_CUSTOM_COLUMN)
            .append(" SET ")
            .append(DB_KEY_CONFIG)
            .append(" = ? WHERE ")
            .append("1=1 AND ")
            .append(DB_KEY_TABLE_ID + "=? AND ")
            .append(DB_KEY_USER_ID + "=? ")
            .append(DWTenantUtils.getTenantTagByColumnName())
            .toString();

    /**
     * Matches one table/user pair within the tenant condition; a user id of "" selects the default
     * row.
     */
    private static final String STATEMENT_SELECT_CUSTOM_COLUMN = new StringBuilder()
            .append("select * from ")
            .append(TABLE_CUSTOM_COLUMN)
            .append(" where 1=1 and ")
            .append(DB_KEY_TABLE_ID + "=? and ")
            .append(DB_KEY_USER_ID + "=? ")
            .append(DWTenantUtils.getTenantTagByColumnName())
            .toString();

    /**
     * On DM8 this query names its columns and casts config to varchar, so the config column comes
     * back as text for toConfigJson to parse.
     */
    private static final String STATEMENT_SELECT_CUSTOM_COLUMN_FOR_DM8 = new StringBuilder()
            .append("select tenantsid, table_id, userid, cast(config as varchar) as config from ")
            .append(TABLE_CUSTOM_COLUMN)
            .append(" where 1=1 and ")
            .append(DB_KEY_TABLE_ID + "=? and ")
            .append(DB_KEY_USER_ID + "=? ")
            .append(DWTenantUtils.getTenantTagByColumnName())
            .toString();

    private static final String MESSAGE_SUCCESS = "success";

	/**
	 * With required = false, this field stays null when no bean named "dw-dao" is available.
	 */
	@Autowired(required = false)
	@Qualifier("dw-dao")
	private DWDao dao;

    /**
     * A userId in the request map wins over the logged-in user's. For example, with no userId in
     * the map and a profile userId of "u1", the map is given userId "u1" before the save. The
     * caller's map is changed in place.
     */
    public Object post(Map<String, Object> param) throws Exception{
        String loginUserId = MapUtils.getString(DWServiceContext.getContext().getProfile(),
                KEY_USER_ID,
                "");
        String userId = MapUtils.getString(param, KEY_USER_ID, loginUserId);

        param.put(KEY_USER_ID, userId);

        Object resultData = updateConfigCore(param);

        return DWServiceResultBuilder.build(true, MESSAGE_SUCCESS, resultData);
    }

    /**
     * Returns a map holding user_config and default_config, each empty when no matching row
     * exists.
     */
    public Object get(String userId, String tableId) throws Exception{

        Map<String, Object> result = selectConfigCore(tableId, userId);

        return DWServiceResultBuilder.build(true, MESSAGE_SUCCESS, result);
    }

    /**
     * If the profile has no userId, the id is "", and both lookups in selectConfigCore hit the
     * default row.
     */
    public Object get(String tableId) throws Exception{
        String userId = MapUtils.getString(DWServiceContext.getContext().getProfile(),
                KEY_USER_ID,
                "");

        Map<String, Object> result = selectConfigCore(tableId, userId);

        return DWServiceResultBuilder.build(true, MESSAGE_SUCCESS, result);
    }

    public Object delete(String userId, String tableId) throws Exception{

        DWDataSet dataSet = new DWDataSet();
        // The DAO deletes the row matching table_id and userid, because the row is in state "D".
        dataSet.newTable(TABLE_CUSTOM_COLUMN)
                .newRow()
                .setState("D")
                .set(DB_KEY_TABLE_ID, tableId)
                .set(DB_KEY_USER_ID, userId);
        return DWServiceResultBuilder.build(true, MESSAGE_SUCCESS, dao.execute(dataSet));
    }

    public Object delete(String tableId) throws Exception{
        // Same as delete(userId, tableId), except that the user id comes from the profile, or is
        // "" when the profile has none.
        String userId = MapUtils.getString(DWServiceContext.getContext().getProfile(),
                KEY_USER_ID,
                "");

        DWDataSet dataSet = new DWDataSet();
        dataSet.newTable(TABLE_CUSTOM_COLUMN)
                .newRow()
                .setState("D")
                .set(DB_KEY_TABLE_ID, tableId)
                .set(DB_KEY_USER_ID, userId);
        return DWServiceResultBuilder.build(true, MESSAGE_SUCCESS, dao.execute(dataSet));
    }

    public Object postDefault(Map<String, Object> param) throws Exception{
        // Overwrites any userId the caller sent, so this always writes the default row.
        param.put(KEY_USER_ID, "");

        Object resultData = updateConfigCore(param);

        return DWServiceResultBuilder.build(true, MESSAGE_SUCCESS, resultData);
    }

    public Object deleteDefault(String tableId) throws Exception{

        DWDataSet dataSet = new DWDataSet();
        // A user id of "" targets only the default row and leaves per-user rows in place.
        dataSet.newTable(TABLE_CUSTOM_COLUMN)
                .newRow()
                .setState("D")
                .set(DB_KEY_TABLE_ID, tableId)
                .set(DB_KEY_USER_ID, "");

        return DWServiceResultBuilder.build(true, MESSAGE_SUCCESS, dao.execute(dataSet));
    }

    private Object updateConfigCore(Map<String, Object> param) {

        String tableId = MapUtils.getString(param, KEY_TABLE_ID);
        String userId = MapUtils.getString(param, KEY_USER_ID);
        DWGsonProvider.getGson().serializeNulls();
        // If the map has no config entry, getMap yields null and Gson writes the text "null".
        String config = DWGsonProvider.getGson().toJson(MapUtils.getMap(param, KEY_CONFIG));

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setManagementFieldEnabled(false);

        String querySql = STATEMENT_SELECT_CUSTOM_COLUMN;
        String updateSql = INSERT_STATEMENT;

        //consider if DM8 db
        if (DBUtils.isDM8()) {
            querySql = STATEMENT_SELECT_CUSTOM_COLUMN_FOR_DM8;
        }

        // This lookup picks the statement. A first save for table "t1" and user "u1" finds no row
        // and inserts; a later save finds the row and updates it.
        List<Map<String, Object>> userConfigList = dao.select(querySql, new Object[]{tableId, userId});

        if (Objects.nonNull(userConfigList) && !userConfigList.isEmpty()) {
            updateSql = UPDATE_STATEMENT;
        }

        // Returns whatever dao.update reports, which post and postDefault wrap as the result data.
        return dao.update(option, updateSql, new Object[]{config, tableId, userId});
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> selectConfigCore(String tableId, String userId) throws Exception {

        Map<String, Object> result = new HashMap<>();

        String querySql = STATEMENT_SELECT_CUSTOM_COLUMN;
        //consider if DM8 db
        if (DBUtils.isDM8()) {
            querySql = STATEMENT_SELECT_CUSTOM_COLUMN_FOR_DM8;
        }

        List<Map<String, Object>> userConfigList = dao.select(querySql, new Object[]{tableId, userId});
        List<Map<String, Object>> defaultConfigList = dao.select(querySql, new Object[]{tableId, ""});

        Map<String, Object> userConfigMap = toConfigJson(userConfigList);
        Map<String, Object> defaultConfigMap = toConfigJson(defaultConfigList);

        result.put(KEY_USER_CONFIG, userConfigMap);
        result.put(KEY_DEFAULT_CONFIG, defaultConfigMap);
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> toConfigJson(List<Map<String, Object>> src) throws Exception {

        // A null or empty list gives an empty map, so callers never get null.
        Map<String, Object> result = new HashMap<>();

        if (src == null) {
            return result;
        }

        if (!src.isEmpty()) {
            // Only the first row is used, and that row map itself becomes the result.
            result = src.get(0);
            String config = MapUtils.getString(result, DB_KEY_CONFIG);

            try {
                // Because KEY_CONFIG and DB_KEY_CONFIG are both "config", the parsed map replaces
                // the raw JSON string under the same key. JSON that is not an object fails here
                // and is wrapped in a DWException, while a null config string leaves null.
                Map<String, Object> configMap = (Map<String, Object>) DWGsonProvider.getGson().fromJson(config, Map.class);
                result.put(KEY_CONFIG, configMap);
            } catch (Exception e) {
                throw new DWException("The json format of config isn't illegal or isn't an object", e);
            }
        }

        return result;
    }

}
