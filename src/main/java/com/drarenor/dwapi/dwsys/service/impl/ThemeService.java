/*
 * Reads and saves tenant-scoped theme settings in the dw_theme table, one row per prop. The post
 * method takes change entries holding prop, value and a $state of c, u or d. It snapshots the
 * stored values of file-type props first, then upserts or deletes rows, then submits deletion of
 * the files that were replaced or removed. If a write fails, it logs the new file ids through the
 * DMC service, submits deletion of every file logged since today's date, and rethrows so the
 * transaction rolls back. Each deletion goes out as a DWCommand on an executor rather than as a
 * direct call.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.container.DWCommand;
import com.drarenor.app.container.concurrent.DWExecutorService;
import com.drarenor.app.container.concurrent.DWSubmitInfo;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.dwapi.dwsys.service.IDMCService;
import com.drarenor.dwapi.dwsys.service.IThemeService;
import com.drarenor.utils.DWTenantUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ThemeService implements IThemeService{
	
	@Autowired(required = false)
	@Qualifier(value = "dw-dao")
	private DWDao dao;
	
	private final static String TABLE_THEME = "dw_theme";
	private final static String KEY_PROP = "prop";
	private final static String KEY_STATE = "$state";
	private final static String KEY_VALUE = "value";
	private final static String KEY_FILE_ID = "fileid";
	private final static String KEY_USERID = "userid";
	
	private final static String STATEMENT_SELECT_THEME = "select * from "+TABLE_THEME+" where 1=1 ${tenantsid}";
	private final static String STATEMENT_SELECT_FILELOG = "select * from dw_theme_filelog where create_time >= ? -${tenantsid}";
	/**
	 * Binds prop, value and userid for the insert, then value and userid again for the update
	 * branch. A repeated key therefore overwrites the stored value instead of failing.
	 */
	private final static String STATEMENT_INSERT_THEME = "INSERT INTO dw_theme (prop,value,userid "+DWTenantUtils.getSqlTenantNameTag()+") "
														+ "VALUES (?, ?, ? "+DWTenantUtils.getSqlTenantValueTag()+") " 
														+ "ON DUPLICATE KEY UPDATE " 
														+ "value=?,userid=?";
	private final static String STATEMENT_DELETE_THEME = "DELETE FROM "+TABLE_THEME+" WHERE "+KEY_PROP+"=? ${tenantsid}";
	
	Log log = LogFactory.getLog(ThemeService.class);
	
	@Autowired
	IDMCService dmcService;
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object get() throws Exception {
		// Returns every theme row that the select yields, always wrapped as a success result.
		return DWServiceResultBuilder.build(true, "查詢企業主題成功",dao.select(STATEMENT_SELECT_THEME));
	}

	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@Override
	public Object post(List<Map<String, String>> params) throws Exception {
		Object resultData="";
		// This must run before updateData. Afterwards the select would return the new values, and
		// the files being replaced could no longer be found.
		Map<String,String>previousFileIds = getPreviousFileIds(params);
		try {
			updateData(params);
			// processFileIfSuccess catches its own exceptions, so a failed file cleanup does not
			// roll back rows already saved.
			processFileIfSuccess(params, previousFileIds);
		} catch (Exception e) {
			processFileIfFail(params);
			// Rethrowing lets rollbackFor = Exception undo the row writes.
			throw e;
		}		
		
		return DWServiceResultBuilder.build(true,"企業主題保存成功",resultData);
	}
	
	/**
	 * Entries whose state is missing or not c, u or d are skipped. The userid column is written as
	 * an empty string on both insert and update.
	 */
	private void updateData(List<Map<String,String>> params) {
		log.info("execute data into DB...");
		for(Map<String,String> param:params) {
			String prop = MapUtils.getString(param, KEY_PROP);
			String value = MapUtils.getString(param, KEY_VALUE);
			String state = MapUtils.getString(param, KEY_STATE);
			if(isCreate(state) || isUpdate(state)) {
				dao.update(STATEMENT_INSERT_THEME, new Object[] {prop,value,"",value,""});
			}else if(isDelete(state)) {
				dao.update(STATEMENT_DELETE_THEME, new Object[] {prop});
			}
		}
	}
	
	private void processFileIfSuccess(List<Map<String,String>> params, Map<String,String> previousFileIds){
		log.info("process file if success...");
		try {
			for(Map<String,String> param:params) {
				// isFile counts an entry without an is_file key as a file.
				if(!isFile(param)) {
					continue;
				}
				String prop = MapUtils.getString(param, KEY_PROP);
				String state = MapUtils.getString(param, KEY_STATE);
				// The stored file goes when its row is deleted or saved with another file id.
				if(previousFileIds.containsKey(prop) && (isDelete(state) || (isCreate(state) || isUpdate(state))
						&& !StringUtils.equals(previousFileIds.get(prop), MapUtils.getString(param, KEY_VALUE)))) {
					// Example: prop logo stores f1. An update to f2 deletes f1, while an update
					// that keeps f1 deletes nothing. A prop with no stored row is absent from
					// previousFileIds and never deletes.
					deleteFile(previousFileIds.get(prop));
				}
			}
		}catch(Exception e) {
			log.error("error in process files at success status:"+e);
		}
	}
	
	private void processFileIfFail(List<Map<String,String>> params) throws Exception{
		log.info("process file if fail...");
		for(Map<String,String> param:params) {
			if(!isFile(param)) {
				continue;
			}
			String state = MapUtils.getString(param, KEY_STATE);
			if(isCreate(state) || isUpdate(state)) {
				String fileId = MapUtils.getString(param, KEY_VALUE);
				// Records the newly supplied file id, which the failed save left unreferenced.
				dmcService.insertFileLog(fileId, "主題保存例外，未能如期更新");
			}
		}
		// This picks up every file-log row created on or after today's date, not only rows from
		// this request.
		Set<String> deleteFileIds = getDeleteFileIds();
		for(String fileId:deleteFileIds) {
			deleteFile(fileId);
		}
	}
	
	@Async
	private void deleteFile(String fileId) throws Exception {
		try {
			Map<String,Object> parameters = new HashMap<String,Object>();
			parameters.put("fileId", fileId);
			DWCommand command = new DWCommand("DWSys","IDMCService", "deleteFile", parameters);
			new DWExecutorService(5).submit(new DWSubmitInfo(command,DWServiceContext.getContext().getProfile()));
		}catch(Exception e) {
			log.error("error in deleting files");
			dmcService.insertFileLog(fileId, "file未如期刪除");
		}
	}
	
	/**
	 * Maps prop to its currently stored value, only for props in the request that count as files.
	 * Props without a stored row are left out.
	 */
	private Map<String,String> getPreviousFileIds(List<Map<String,String>> params){
		Map<String,String> filePropsMap = new HashMap<String,String>();
		for(Map<String,String> param:params) {
			if(isFile(param)) {
				filePropsMap.put(MapUtils.getString(param, KEY_PROP), MapUtils.getString(param, KEY_VALUE));
			}
		}
		List<Map<String,Object>> list = dao.select(STATEMENT_SELECT_THEME);
		Map<String,String> result = new HashMap<String,String>();
		for(Map<String,Object>map:list) {
			String key = MapUtils.getString(map, KEY_PROP);
			if(filePropsMap.containsKey(MapUtils.getString(map, KEY_PROP))) {
				result.put(key, MapUtils.getString(map, KEY_VALUE));
			}
		}
		return result;
	}
	
	private Set<String> getDeleteFileIds(){
		// The date pattern has no time part, so the comparison covers the whole current day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		List<Map<String,Object>> list = dao.select(STATEMENT_SELECT_FILELOG,new Object[] {sdf.format(new Date())});
		Set<String> result= new HashSet<String>();
		for(Map<String,Object>map:list) {
			result.add(MapUtils.getString(map, KEY_FILE_ID));
		}
		return result;
	}
	
	private boolean isFile(Map<String,String> param) {
		// A missing is_file defaults to true. Any value other than a case-insensitive "true" gives
		// false.
		return Boolean.parseBoolean(MapUtils.getString(param, "is_file","true"));
	}
	
	private boolean isCreate(String state) {
		return StringUtils.equals(state, "c");
	}
	
	private boolean isUpdate(String state) {
		return StringUtils.equals(state, "u");
	}
	
	private boolean isDelete(String state) {
		return StringUtils.equals(state, "d");
	}
}
