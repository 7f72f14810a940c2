/*
 * Manages application codes and their release packages across three tables. dw_app_prod holds one
 * row per app code with its description. dw_app_release holds the files of each version, numbered
 * by file_seq and flagged published Y or N. dw_app_update rows are removed along with an app.
 * Callers register an app, attach files to a version one at a time with releaseInstallwithFileId,
 * and then flip the version's published flag; getPublishReleased picks the highest published
 * version and hands it to getSpecificReleased, which returns that version's file ids plus a
 * document-manager token. Blank required arguments throw DWArgumentException before any database
 * work.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryOrderby;
import com.drarenor.app.dao.DWSQLExecutionResult;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.dmc.sdk.config.ServerSetting;
import com.drarenor.dmc.sdk.identity.UserIdentity;
import com.drarenor.dmc.sdk.service.IUserManagerService;
import com.drarenor.dmc.sdk.service.impl.UserManagerService;
import com.drarenor.dwapi.dwsys.service.IReleaseService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ReleaseService implements IReleaseService {

    @Autowired(required = false)
    @Qualifier(value = "dw-dao")
    private DWDao dao;

    /**
     * Table names used when building query infos and data sets. The raw SQL in modifyAppDesc,
     * disableApp, publishReleased and phaseoutReleased spells the same names out literally.
     */
    private static final String TABLE_DW_APP_PROD = "dw_app_prod";
    private static final String TABLE_DW_APP_RELEASE = "dw_app_release";
    private static final String TABLE_DW_APP_UPDATE = "dw_app_update";

    private static final String COLUMN_STATE = "$state";
    private static final String COLUMN_APP_CODE = "app_code";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_FILE_ID = "file_id";
    private static final String COLUMN_FILE_SEQ = "file_seq";
    private static final String COLUMN_VERSION = "version";
    private static final String COLUMN_PUBLISHED = "published";

    /**
     * 作用：取得应用代码列表
     *
     * @return IServiceResult
     */
    @Override
    public Object getAppCodeList() throws Exception {

        // Any exception inside the try, including one from the DAO, comes back as a failure result
        // holding its message and stack trace instead of being thrown.
        try {

            // query statement
            DWQueryInfo queryInfo = new DWQueryInfo();

            List<String> selectFields = Arrays.asList(COLUMN_APP_CODE, COLUMN_DESCRIPTION);

            queryInfo.setTableName(TABLE_DW_APP_PROD);
            queryInfo.setSelectFields(selectFields);

            DWDataSetOperationOption selectOption = new DWDataSetOperationOption();
            // Every DWDataSetOperationOption built in this class turns tenant handling off, so all
            // select and insert calls here run without it. The raw-SQL update calls take no option
            // at all.
            selectOption.setTenantEnabled(false);

            // execute select
            DWDataSet dataset = dao.select(queryInfo, selectOption);

            // successful result
            return DWServiceResultBuilder.build(true, null, dataset);

        } catch (Exception ex) {
            // failure result
            return DWServiceResultBuilder.build(false, ex.getMessage(), ex.getStackTrace());
        }

    }

    /**
     * 作用：开立应用代码
     *
     * @param appCode 应用代码
     * @param appDesc 应用描述
     * @return IServiceResult
     */
    @Override
    public Object addApp(String appCode, String appDesc) throws Exception {

        // argument validation
        if (StringUtils.isBlank(appCode)) {
            // This check sits outside the try, so a blank code reaches the caller as an exception
            // and not as a failure result. appDesc may be blank or null.
            throw new DWArgumentException("appCode", "appCode is blank!");
        }

        try {

            // insert statement
            DWDataSet dataset = new DWDataSet();

            // A fresh data set holding one new row, so executing it inserts the app. No
            // existing-code check is made here, and any error the insert raises comes back through
            // the catch below.
            DWDataTable appProdTable = dataset.newTable(TABLE_DW_APP_PROD);
            DWDataRow row = appProdTable.newRow();
            row.set(COLUMN_APP_CODE, appCode);
            row.set(COLUMN_DESCRIPTION, appDesc);

            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);

            // execute insert
            DWSQLExecutionResult result = dao.execute(dataset, option);

            // successful result
            return DWServiceResultBuilder.build(true, null, result);

        } catch (Exception ex) {

            // failure result
            return DWServiceResultBuilder.build(false, ex.getMessage(), ex.getStackTrace());

        }
    }

    /**
     * 作用：修改应用说明
     *
     * @param appCode 应用代码
     * @param appDesc 应用说明
     * @return IServiceResult
     */
    @Override
    public Object modifyAppDesc(String appCode, String appDesc) throws Exception {

        // argument validation
        if (StringUtils.isBlank(appCode)) {
            throw new DWArgumentException("appCode", "appCode is blank!");
        }

        try {

            // update statement
            dao.update("update dw_app_prod set description = ? where app_code = ?", new Object[]{appDesc, appCode});

            // successful result
            return DWServiceResultBuilder.build(true, null, null);

        } catch (Exception ex) {

            // failure result
            return DWServiceResultBuilder.build(false, ex.getMessage(), ex.getStackTrace());

        }
    }

    /**
     * 作用：注销应用代码
     *
     * @param appCode 应用代码
     * @return IServiceResult
     */
    @Override
    public Object disableApp(String appCode) throws Exception {

        // argument validation
        if (StringUtils.isBlank(appCode)) {
            throw new DWArgumentException("appCode", "appCode is blank!");
        }

        try {

            // release table
            dao.update("delete from dw_app_release where app_code = ?", new Object[]{appCode});

            // update table
            dao.update("delete from dw_app_update where app_code = ?", new Object[]{appCode});

            // prod table
            dao.update("delete from dw_app_prod where app_code = ?", new Object[]{appCode});

            // successful result
            return DWServiceResultBuilder.build(true, null, null);

        } catch (Exception ex) {

            // failure result
            return DWServiceResultBuilder.build(false, ex.getMessage(), ex.getStackTrace());

        }
    }

    /**
     * 作用：取得安装程序
     *
     * @param appCode 应用代码
     * @param file    安装档案
     * @param ver     版本
     * @return null
     */
    @Override
    public Object releaseInstall(String appCode, String file, String ver) throws Exception {

        return null;

    }


    /**
     * 作用：取得安装程序
     *
     * @param appCode 应用代码
     * @param fileId  dmc系统档案编号
     * @param ver     版本
     * @return IServiceResult
     */
    @Override
    public Object releaseInstallwithFileId(String appCode, String fileId, String ver) throws Exception {

        // argument validation
        if (StringUtils.isBlank(appCode)) {
            // All three arguments are required and are checked in order, so the first blank one
            // names the error.
            throw new DWArgumentException("appCode", "appCode is blank!");
        }

        if (StringUtils.isBlank(fileId)) {
            throw new DWArgumentException("fileId", "fileId is blank!");
        }

        if (StringUtils.isBlank(ver)) {
            throw new DWArgumentException("ver", "ver is blank!");
        }

        try {

            // query statement
            DWQueryInfo queryInfo = new DWQueryInfo();

            List<String> selectFields = Arrays.asList(COLUMN_FILE_SEQ);

            // Reads only the file_seq values already stored for this app and version, highest
            // first, so row 0 carries the current maximum.
            queryInfo.addEqualInfo(COLUMN_APP_CODE, appCode);
            queryInfo.addEqualInfo(COLUMN_VERSION, ver);
            queryInfo.setTableName(TABLE_DW_APP_RELEASE);
            queryInfo.setSelectFields(selectFields);
            queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_FILE_SEQ, "desc"));

            DWDataSetOperationOption selectOption = new DWDataSetOperationOption();
            selectOption.setTenantEnabled(false);

            // execute select
            DWDataSet dataset = dao.select(queryInfo, selectOption);

            // file sequence found in table
            int maxSeq = 0;
            DWDataRowCollection rows = dataset.getTable(TABLE_DW_APP_RELEASE).getRows();

            // if no sequence found in table, keep the maxSeq = 0
            if (rows.size() > 0) {
                // The cast requires the DAO to return file_seq as an Integer.
                maxSeq = (Integer) rows.get(0).get(COLUMN_FILE_SEQ);
            }

            // insert statement
            DWDataSet newDataset = new DWDataSet();
            DWDataTable appReleaseTable = newDataset.newTable(TABLE_DW_APP_RELEASE);
            DWDataRow row = appReleaseTable.newRow();
            row.set(COLUMN_APP_CODE, appCode);
            row.set(COLUMN_VERSION, ver);
            // Files are numbered in the order they arrive. With sequences 1 and 2 stored, the new
            // file gets 3; the first file of a version gets 1.
            row.set(COLUMN_FILE_SEQ, maxSeq + 1);
            row.set(COLUMN_FILE_ID, fileId);
            // New files start unpublished, so getPublishReleased ignores them until
            // publishReleased sets the flag for the whole version.
            row.set(COLUMN_PUBLISHED, "N");

            DWDataSetOperationOption insertOption = new DWDataSetOperationOption();
            insertOption.setTenantEnabled(false);

            // execute insert
            DWSQLExecutionResult result = dao.execute(newDataset, insertOption);

            // successful result
            return DWServiceResultBuilder.build(true, null, result);

        } catch (Exception ex) {

            // failure result
            return DWServiceResultBuilder.build(false, ex.getMessage(), ex.getStackTrace());

        }
    }

    /**
     * 作用：发布安装套件
     *
     * @param appCode 应用代码
     * @param ver     安装套件版本
     * @return IServiceResult
     */
    @Override
    public Object publishReleased(String appCode, String ver) throws Exception {

        // argument validation
        if (StringUtils.isBlank(appCode)) {
            throw new DWArgumentException("appCode", "appCode is blank!");
        }

        if (StringUtils.isBlank(ver)) {
            throw new DWArgumentException("ver", "ver is blank!");
        }

        try {

            // update statement matching app code and version
            dao.update("update dw_app_release set published = ? where app_code = ? and version = ?", new Object[]{"Y", appCode, ver});

            // successful result
            return DWServiceResultBuilder.build(true, null, null);

        } catch (Exception ex) {

            // failure result
            return DWServiceResultBuilder.build(false, ex.getMessage(), ex.getStackTrace());

        }
    }

    /**
     * 作用：取得配布版本
     *
     * @param appCode 应用代码
     * @return IServiceResult
     */
    @Override
    public Object getReleased(String appCode) throws Exception {

        try {

            // query statement
            DWQueryInfo queryInfo = new DWQueryInfo();

            List<String> selectFields = Arrays.asList(COLUMN_APP_CODE, COLUMN_VERSION, COLUMN_FILE_SEQ, COLUMN_FILE_ID, COLUMN_PUBLISHED);

            queryInfo.setTableName(TABLE_DW_APP_RELEASE);
            queryInfo.setSelectFields(selectFields);
            queryInfo.addEqualInfo(COLUMN_APP_CODE, appCode);
            // Rows come back sorted by app code, then version, then file sequence, with each
            // file's published flag included.
            queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_APP_CODE, "asc"));
            queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_VERSION, "asc"));
            queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_FILE_SEQ, "asc"));


            DWDataSetOperationOption selectOption = new DWDataSetOperationOption();
            selectOption.setTenantEnabled(false);

            // execute select
            DWDataSet dataset = dao.select(queryInfo, selectOption);

            // successful result
            return DWServiceResultBuilder.build(true, null, dataset);

        } catch (Exception ex) {

            // failure result
            return DWServiceResultBuilder.build(false, ex.getMessage(), ex.getStackTrace());

        }
    }

    /**
     * 作用：将安装套件下架
     *
     * @param appCode 应用代码
     * @param ver 安装套件版本
     * @return IServiceResult
     */
    @Override
    public Object phaseoutReleased(String appCode, String ver) throws Exception {

        // argument validation
        if (StringUtils.isBlank(appCode)) {
            throw new DWArgumentException("appCode", "appCode is blank!");
        }

        if (StringUtils.isBlank(ver)) {
            throw new DWArgumentException("ver", "ver is blank!");
        }

        try {

            // update state
            dao.update("update dw_app_release set published = ? where app_code = ? and version = ?", new Object[]{"N", appCode, ver});

            // successful result
            return DWServiceResultBuilder.build(true, null, null);

        } catch (Exception ex) {

            // failure result
            return DWServiceResultBuilder.build(false, ex.getMessage(), ex.getStackTrace());

        }
    }

    /**
     * 作用：查询目前发布档案清单
     *
     * @param appCode 应用代码
     * @param userName 使用者姓名
     * @param password 密码
     * @return IServiceResult
     */
    @Override
    public Object getPublishReleased(String appCode, String userName, String password) throws Exception {

        // Unlike most methods above, this one and getSpecificReleased have no catch, so database
        // and token errors reach the caller as exceptions.
        if (StringUtils.isBlank(appCode)) {
            throw new DWArgumentException("appCode", "appCode is blank!");
        }

        if (StringUtils.isBlank(userName)) {
            throw new DWArgumentException("userName", "userName is blank!");
        }

        if (StringUtils.isBlank(password)) {
            throw new DWArgumentException("password", "password is blank!");
        }

        // query statement
        DWQueryInfo queryInfo = new DWQueryInfo();
        List<String> selectFields = Arrays.asList(COLUMN_VERSION);

        queryInfo.addEqualInfo(COLUMN_APP_CODE, appCode);
        // Only published rows are read, and there is one per file, so each published version
        // appears once per file it holds.
        queryInfo.addEqualInfo(COLUMN_PUBLISHED, "Y");
        queryInfo.setTableName(TABLE_DW_APP_RELEASE);
        queryInfo.setSelectFields(selectFields);
        queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_VERSION, "desc"));

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // execute select
        DWDataSet dataset = dao.select(queryInfo, option);

        // get ver
        DWDataRowCollection rows = dataset.getTable(TABLE_DW_APP_RELEASE).getRows();
        if(rows.size()>0){
            // The highest version comes from compareVersions, not from the descending SQL order,
            // because a text sort puts 1.9 above 1.10. max handles the repeated versions, and get
            // cannot fail because the list is non-empty.
            String ver = rows.stream().map(row -> (String) row.get(COLUMN_VERSION)).max(ReleaseService::compareVersions).get();
            // The credentials pass through unchanged, and the chosen version's files are queried
            // again there.
            return getSpecificReleased(appCode, ver, userName, password);
        }

        // Having no published version gives a failure result, not an exception.
        return DWServiceResultBuilder.build(false, "0 release version found!", null);

    }

    /**
     * 作用：查询特定版本发布档案清单
     *
     * @param appCode 应用代码
     * @param ver 版本
     * @param userName 用户姓名
     * @param password 密码
     * @return IServiceResult
     */
    @Override
    public Object getSpecificReleased(String appCode, String ver, String userName, String password) throws Exception {

        if (StringUtils.isBlank(appCode)) {
            throw new DWArgumentException("appCode", "appCode is blank!");
        }

        if (StringUtils.isBlank(ver)) {
            throw new DWArgumentException("ver", "ver is blank!");
        }

        if (StringUtils.isBlank(userName)) {
            throw new DWArgumentException("userName", "userName is blank!");
        }

        if (StringUtils.isBlank(password)) {
            throw new DWArgumentException("password", "password is blank!");
        }

        // query statement
        DWQueryInfo queryInfo = new DWQueryInfo();
        List<String> selectFields = Arrays.asList(COLUMN_FILE_ID);

        queryInfo.addEqualInfo(COLUMN_APP_CODE, appCode);
        queryInfo.addEqualInfo(COLUMN_VERSION, ver);
        queryInfo.setTableName(TABLE_DW_APP_RELEASE);
        queryInfo.setSelectFields(selectFields);
        // Ascending file_seq returns the files in the order they were attached.
        queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_FILE_SEQ, "asc"));

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // execute select
        DWDataSet dataset = dao.select(queryInfo, option);

        Map<String, Object> resultMap = new HashMap<>();

        // get fileId
        List<String> fileIds = new ArrayList<>();
        DWDataRowCollection rows = dataset.getTable(TABLE_DW_APP_RELEASE).getRows();
        for (DWDataRow row : rows) {
            // row.get is assigned straight into a List of String, so the file_id values must be
            // strings.
            fileIds.add(row.get(COLUMN_FILE_ID));
        }

        // get dmc token and service url for document manager
        String serviceUrl = DWApplicationConfigUtils.getProperty("dmcUrl");

        // Without a dmcUrl setting the method returns plain null, not a result object, and the
        // file ids gathered above are dropped.
        if (StringUtils.isBlank(serviceUrl)) {
            return null;
        }

        // The URL is handed to the static ServerSetting before the user service instance is
        // fetched and the token is requested.
        ServerSetting.setServiceUrl(serviceUrl);
        IUserManagerService userManagerService = UserManagerService.userInstance();
        // The caller's user name and password are exchanged for a token. The false flag is passed
        // as it stands to UserIdentity.
        String userToken = userManagerService.getUserToken(new UserIdentity(userName, password, false));

        // The map is new, so putIfAbsent acts as a plain put. The result holds file_id with the
        // ordered id list, and dmc_token.
        resultMap.putIfAbsent("file_id", fileIds);
        resultMap.putIfAbsent("dmc_token", userToken);

        // successful result
        return DWServiceResultBuilder.build(true, null, resultMap);
    }

    /**
     * 作用：取得更新档案
     *
     * @param appCode 应用代码
     * @param ver 直接比对的版本
     * @param userName 用户姓名
     * @param password 密码
     * @return null
     */
    @Override
    public Object getAvailableUpdate(String appCode, String ver, String userName, String password) throws Exception {

        return null;

    }

    /** Orders versions by their dot-separated parts, numeric parts by value: 1.10 comes after 1.9. */
    private static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regular expression, where a bare dot matches
        // any character.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            // Two all-digit parts compare by numeric value, and BigInteger keeps long digit runs
            // from overflowing. Any other pair, including an empty part, falls back to
            // String.compareTo, so 1.a sorts before 1.b and "2" against "2a" compares as text.
            int order = StringUtils.isNumeric(partsA[i]) && StringUtils.isNumeric(partsB[i])
                    ? new BigInteger(partsA[i]).compareTo(new BigInteger(partsB[i])) : partsA[i].compareTo(partsB[i]);
            if (order != 0) {
                return order;
            }
        }
        // When every shared part ties, the version with more parts is greater, so 1.2 sorts before
        // 1.2.0. Equal lengths give 0.
        return Integer.compare(partsA.length, partsB.length);
    }
}
