package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.dwapi.dwsys.service.IMyHomeService;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores home layouts in dw_myhome and their name/value settings in dw_myhome_parameter. Each
 * row's userid is derived from its level: "user" rows get the caller's profile userId, and
 * "common" rows get the shared COLUMN_DATA_USERID_COMMON key.
 */
public class MyHomeService implements IMyHomeService {
	
	Log _log = LogFactory.getLog(MyHomeService.class);
	
	@Autowired(required = false)
	@Qualifier("dw-dao")
	private DWDao dao = null;
	
	@Autowired
	private MessageSource messageSource;
	
	private static final String PROFILE_USERID = "userId";
	private static final String COLUMN_PK_USERID = "userid";
	private static final String TABLE_MYHOME = "dw_myhome";
	private static final String COLUMN_LEVEL = "level";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_DATA_LEVEL_COMMON = "common";
	private static final String COLUMN_DATA_LEVEL_USER = "user";
	/**
	 * Shared userid key for common-level rows, so every user reads and writes the same common row.
	 */
	private static final String COLUMN_DATA_USERID_COMMON = "";
	
	private static final String TABLE_MYHOME_PARAMETER = "dw_myhome_parameter";
	private static final String COLUMN_PARA_NAME = "name";
	private static final String COLUMN_PARA_VALUE = "value";
	
	/**
	 * rollbackFor Exception makes checked exceptions roll back too, not only runtime ones. The
	 * deletes and the save below commit or fail together.
	 */
	@Transactional(value = "dw-transactionManager", 
	propagation = Propagation.REQUIRED,
	rollbackFor = { Exception.class })
	@Override
	public Object post(DWDataSet dataset) throws Exception{
		
		// check dataset
		if(dataset == null || dataset.getTables().size() == 0) throw new DWArgumentException("dataset", "dataset is null or empty!");
		
		// get userId from the service context profile
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		// Null if the profile has no userId; user-level rows would then carry a null userid.
		String userId = (String) profile.get(PROFILE_USERID);
		
		DWDataSet createUpdateMyHomeDataSet = new DWDataSet();
		DWDataSet deleteMyHomeDataSet = null;
		DWDataTable dwMyHomeCreateUpdateTable = createUpdateMyHomeDataSet.newTable(TABLE_MYHOME);
		
		// Removed dw_myhome rows are deleted only when the input contains this table.
		if(dataset.containsTable(TABLE_MYHOME)){
			// get dw_myhome datatable
			DWDataTable dwMyHomeTable = dataset.getTable(TABLE_MYHOME);
			deleteMyHomeDataSet = new DWDataSet();
			
			// handle new and modified rows
			for(DWDataRow myHomeRow: dwMyHomeTable.getRows()){
				// get the data of the row
				String myHomeLevel = (String) myHomeRow.getData().get(COLUMN_LEVEL);
				
				// add USERID field to the row based on level field of the row.
				addUserIdField(myHomeLevel, myHomeRow, userId);
				
				// Every row needs a non-null level, because addUserIdField calls equals on it. A
				// level other than "user" or "common" leaves userid as sent.
				dwMyHomeCreateUpdateTable.newRow(myHomeRow.getData());
			} 
			
			// Removed rows are collected apart from the save set, so they are deleted before
			// dao.execute saves the new and modified rows.
			deleteMyHomeDataSet = getDeleteDataSet(dataset);

		}
		
		
		if(dataset.containsTable(TABLE_MYHOME_PARAMETER)){
			// get dw_myhome_parameter row collection
			DWDataTable dwMyHomeParamTable = dataset.getTable(TABLE_MYHOME_PARAMETER);
			
			// The parameter table is created only when the input has one, so a dw_myhome-only
			// request saves a single table.
			DWDataTable dwMyHomeParamCreateUpdateTable = createUpdateMyHomeDataSet.newTable(TABLE_MYHOME_PARAMETER);
			
			// handle new and modified rows
			for(DWDataRow myHomeParamRow: dwMyHomeParamTable.getRows()){
				// get the data of the row
				String myHomeParamLevel = (String) myHomeParamRow.getData().get(COLUMN_LEVEL);
				
				//  add USERID field to the row based on level field of the row.
				addUserIdField(myHomeParamLevel, myHomeParamRow, userId);
				
				dwMyHomeParamCreateUpdateTable.newRow(myHomeParamRow.getData());
			} 
			
			// handle removed rows
			Iterator<DWDataRow> deletingParamRowIt = dwMyHomeParamTable.getRows().getIteratorOfRemovedRows();
			// Removed parameter rows also need a non-null level, for the same equals call.
			while(deletingParamRowIt.hasNext()){
				DWDataRow myHomeParamDeleteRow = deletingParamRowIt.next();
				
				// get the data of the row
				String myHomeParamLevel = (String) myHomeParamDeleteRow.getData().get(COLUMN_LEVEL);
				
				//  add USERID field to the row based on level field of the row.
				addUserIdField(myHomeParamLevel, myHomeParamDeleteRow, userId);
				
				dwMyHomeParamCreateUpdateTable.newRow(myHomeParamDeleteRow.getData());
			}
		}
		
		// Delete rows of dw_myhome and dw_myhome_parameter
		if(deleteMyHomeDataSet != null) delete(deleteMyHomeDataSet);
		
		// save dw_myhome and dw_myhome_parameter
		Object resultData = dao.execute(createUpdateMyHomeDataSet);
		
		// Build return message.
		String resultMessage = messageSource.getMessage("msg001", null, null);
		// Always true here; any failure leaves as an exception instead and rolls the transaction
		// back.
		boolean resultBoolean = true;
		
		return DWServiceResultBuilder.build(resultBoolean, resultMessage, resultData);
	}
	
	/**
	 * Deletes dw_myhome rows, with dw_myhome_parameter registered for cascade deletion. post()
	 * also calls this with the set built by getDeleteDataSet.
	 */
	@Transactional(value = "dw-transactionManager", 
			propagation = Propagation.REQUIRED,
			rollbackFor = { Exception.class })
	@Override
	public Object delete(DWDataSet dataset) throws Exception{
		// check dataset
		if(dataset == null || dataset.getTables().size() == 0) throw new DWArgumentException("dataset", "dataset is null or empty!");
		
		// Get userId from the service context profile
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		String userId = (String) profile.get(PROFILE_USERID);
		
		// The dataset must contain dw_myhome; the removed-row iterator is taken from it without a
		// check.
		DWDataTable dwMyHomeTable = dataset.getTable(TABLE_MYHOME);
		DWDataRowCollection dataRowCollection = dwMyHomeTable.getRows();
		Iterator<DWDataRow> deletingRowIt = dataRowCollection.getIteratorOfRemovedRows();
		
		// Get USERID field and add it to each deleting row
		DWDataRow myHomeRow = null;
		while(deletingRowIt.hasNext()){
			myHomeRow = deletingRowIt.next();
			if(myHomeRow != null){
				// get the data of the row
				String myHomeLevel = (String) myHomeRow.getData().get(COLUMN_LEVEL);
				
				// A blank level is rejected before addUserIdField, which would throw on null and
				// set no userid for whitespace.
				if(StringUtils.isBlank(myHomeLevel)) throw new DWArgumentException("level", "level is null!");
				
				// Add USERID field to the row based on level field of the row.
				addUserIdField(myHomeLevel, myHomeRow, userId);
				
			}
		}
		
		// Delete rows of dw_myhome and dw_myhome_parameter
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		// Parameter rows are deleted along with their dw_myhome row, so they need no separate
		// delete.
		option.addCascadeDeleting(TABLE_MYHOME, TABLE_MYHOME_PARAMETER);
		
		// Execute the deletion
		Object resultData = dao.execute(dataset, option);
		
		return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), resultData);	
	}

	/**
	 * params must be a Map with a "level" key; the value may be blank. A non-Map throws
	 * ClassCastException.
	 */
	@Override
	public Object get(Object params) throws Exception {
		// check params
	    if(params == null) throw new DWArgumentException("params", "params is null!");
	    boolean isHasLevelData = true;
	    Map<String, Object> paramsMap = (Map<String, Object>) params;
	    if(!paramsMap.containsKey("level")) throw new DWArgumentException("level", "level is missing!");
		
	    Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		String userId = (String) profile.get(PROFILE_USERID);
		String myHomeLevel = (String) paramsMap.get("level");
		
		// Construct query information for MyHome
		DWQueryInfo queryInfo = new DWQueryInfo();
		queryInfo.setTableName(TABLE_MYHOME);
		queryInfo.setSelectFields(Arrays.asList(new String[] { COLUMN_LEVEL, COLUMN_TYPE, COLUMN_PATH }));
		// An explicit level filters on level and on the userid that level maps to.
		if(StringUtils.isNotBlank(myHomeLevel)){
          queryInfo.addEqualInfo(COLUMN_LEVEL, myHomeLevel);
          addUserIdField(myHomeLevel, queryInfo, userId);
		}else{
		   // A blank level asks for whichever layout exists. Both the common row and the caller's
		   // own row are fetched, and one is chosen below.
		   isHasLevelData = false;
           // Two-element Object[] for the IN condition: the common key and the caller's userId.
           final Object[] userIdFieldInfo = Arrays.asList(new String[]{COLUMN_DATA_USERID_COMMON, userId}).toArray();
           queryInfo.addFieldInfo(COLUMN_PK_USERID, DWQueryValueOperator.IN, userIdFieldInfo);
		}
		
		DWDataSet datasetMyHome = dao.select(queryInfo);
		
		// Get Myhome data rows size.
		DWDataRowCollection myhomeDataRows = datasetMyHome.getTables().getPrimaryTable().getRows();
		final int myHomeRowSize = myhomeDataRows.size();
		// Example: one common and one user row gives size 2, so only the user row is returned and
		// its parameters are read with level "user". One row gives that row's level.
		if(!isHasLevelData){
		    // Only get the use level data when the queryInfo level is null and common level data and user level data exists together.
            if(myHomeRowSize > 1){
               myHomeLevel = COLUMN_DATA_LEVEL_USER;
               DWDataSet resultDataSet = new DWDataSet();
               DWDataTable myHomeDataTable = resultDataSet.newTable(TABLE_MYHOME);
               for(DWDataRow myHomeRow: myhomeDataRows){
                   Map<String, Object> myHomeRowMap = myHomeRow.getData();
                   // Every fetched row must have a non-null level, or this equals throws.
                   if(myHomeRowMap.get("level").equals(COLUMN_DATA_LEVEL_USER)){
                      myHomeDataTable.newRow(myHomeRowMap);
                      datasetMyHome = resultDataSet;
                      break;
                   }
               }
            }else if(myHomeRowSize == 1){
               myHomeLevel = (String) myhomeDataRows.get(0).getData().get(COLUMN_LEVEL);
            }
		}
		
		// Get Myhome_Parameter data
		if(myHomeRowSize > 0){
    		DWQueryInfo queryInfoMyHomeParam = new DWQueryInfo();
    		queryInfoMyHomeParam.setTableName(TABLE_MYHOME_PARAMETER);
    		queryInfoMyHomeParam.setSelectFields(Arrays.asList(new String[] {COLUMN_PARA_NAME, COLUMN_PARA_VALUE}));
    	    addUserIdField(myHomeLevel, queryInfoMyHomeParam, userId);
    	    queryInfoMyHomeParam.addEqualInfo(COLUMN_LEVEL, myHomeLevel);
    	    DWDataSet datasetMyHomeParam = dao.select(queryInfoMyHomeParam);
    	
    	// Get the MyhomeParam data and putting them into the dataset Myhome data.
    	    datasetMyHome.getTables().add(datasetMyHomeParam.getTables().getPrimaryTable());
		}
		return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), datasetMyHome);		
	}
	
	/**
	 * Add USERID to DWQueryinfo based on value of Level field.
	 * @param myHomeLevel
	 * @param queryInfo
	 * @param userId
	 */
	private void addUserIdField(String myHomeLevel, DWQueryInfo queryInfo, String userId){
		// Only "user" and "common" add a userid condition; any other level leaves the query
		// unrestricted by user.
		if(myHomeLevel.equals(COLUMN_DATA_LEVEL_USER)){
			queryInfo.addEqualInfo(COLUMN_PK_USERID, userId);
		}else if(myHomeLevel.equals(COLUMN_DATA_LEVEL_COMMON)){
			queryInfo.addEqualInfo(COLUMN_PK_USERID, COLUMN_DATA_USERID_COMMON);
		}
	}
	
	/**
	 * Add USERID to DWDataRow based on value of Level field.
	 * @param myHomeLevel
	 * @param dwDataRow
	 * @param userId
	 */
	private void addUserIdField(String myHomeLevel, DWDataRow dwDataRow, String userId){
		// myHomeLevel must be non-null; other values leave the row's userid unchanged.
		if(myHomeLevel.equals(COLUMN_DATA_LEVEL_USER)){
			dwDataRow.set(COLUMN_PK_USERID, userId);
		}else if(myHomeLevel.equals(COLUMN_DATA_LEVEL_COMMON)){
			dwDataRow.set(COLUMN_PK_USERID, COLUMN_DATA_USERID_COMMON);
		}
	}

	/**
	 * Generate dataset for row deletion.
	 * @param dwDataSet dataset for modification.
	 * @return
	 * @throws DWArgumentException
	 */
	private DWDataSet getDeleteDataSet(DWDataSet dwDataSet) throws DWArgumentException{
		// Copies removed dw_myhome rows into a new dataset without setting their userid. The table
		// is always created, even with no removed rows, so the result passes delete()'s
		// empty-dataset check.
		DWDataTable dwMyHomeTable = dwDataSet.getTable(TABLE_MYHOME);
		DWDataRowCollection dataRowCollection = dwMyHomeTable.getRows();
		Iterator<DWDataRow> deletingRowIt = dataRowCollection.getIteratorOfRemovedRows();
		DWDataSet resultDataSet = new DWDataSet();
		DWDataTable myHomeDataTable = resultDataSet.newTable(TABLE_MYHOME);
		while(deletingRowIt.hasNext()){
			DWDataRow myHomeRow = deletingRowIt.next();
			// Get the data of the row(The level value could be null.)
			Map<String, Object> myHomeRowMap = myHomeRow.getData();
			myHomeDataTable.newRow(myHomeRowMap);
		}
		
		return resultDataSet;
	}
	
	
}
