/*
 * Creates, updates, deletes and lists custom field definitions kept as rows of dw_customize_field,
 * and evicts a table's entry from the current tenant's custom field metadata cache. Writes go
 * through a one-row DWDataSet whose "$state" of C, U or D marks the row for the DAO, each inside a
 * transaction. Before a delete, the target table is checked for rows whose cust_field JSON has the
 * field's path, and the delete is refused when one is found. Every method takes untyped params
 * that must be a non-null map.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSQLExecutionResult;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.sql.CustomizeFieldUtil;
import com.drarenor.dwapi.dwsys.service.ICustomizeFieldService;
import com.drarenor.utils.DWTenantUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class CustomizeFieldService implements ICustomizeFieldService {

	private static Log log = LogFactory.getLog(CustomizeFieldService.class);
	
	@Autowired(required=false)
	@Qualifier("dw-dao")
	private DWDao dao;
	
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Read once when the class loads and appended after the JSON path condition in the usage query
	 * of checkIfFieldUsed.
	 */
	private static final String _tag_Tenantsid = DWTenantUtils.getTenantTagByColumnName();
	
	private static final String _TABLE_MASTER = "dw_customize_field";
	private static final String _Field_Config_Id = "config_id";
	private static final String _Field_Id = "field_id";
	private static final String _Field_Table_Name = "table_name";
	private static final String _ColumnName_Field = "cust_field";	//注意json欄位

    /**
     * Inserts one definition built from the given map. "$state" = "C" is put into the caller's map
     * itself before the map becomes the row, so the caller still has that key afterwards.
     * rollbackFor makes checked exceptions roll back as well.
     */
    @Transactional(value = "dw-transactionManager", propagation=Propagation.REQUIRED, rollbackFor=Exception.class)	
	public Object post(final Object params) throws Exception {
		checkParam(params);
		
		@SuppressWarnings("unchecked")
		Map<String, Object> _params = (Map<String, Object>) params;
		_params.put("$state", "C");
		
		//设置文件master open
		DWDataSet dataset = new DWDataSet(); 
		DWDataTable customizeFieldDWTable = dataset.newTable(_TABLE_MASTER); 
		customizeFieldDWTable.newRow(_params); 
		
		//設置data set操作空間
		DWDataSetOperationOption option = new DWDataSetOperationOption();		
		option.setManagementFieldEnabled(false);
		DWSQLExecutionResult result = dao.execute(dataset, option);
		return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
	}

    @Transactional(value = "dw-transactionManager", propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public Object put(final Object params) throws Exception {
		checkParam(params);
		
		@SuppressWarnings("unchecked")
		Map<String, Object> _params = (Map<String, Object>) params;
		// An update needs config_id to pick its row. Only the presence of the key is checked here,
		// not its value.
		if(!_params.containsKey(_Field_Config_Id)) {
			throw new DWArgumentException(_Field_Config_Id, _Field_Config_Id +" is not existed!");
		}
				
		//设置文件master open 
		DWDataSet dataset = new DWDataSet(); 
		DWDataTable customizeFieldDWTable = dataset.newTable(_TABLE_MASTER); 
		DWDataRow configFileRow = customizeFieldDWTable.newRow(_params);
		// Unlike post, the state is set on the row and not in the caller's map.
		configFileRow.set("$state", "U");
		
		//設置data set操作空間
		DWDataSetOperationOption option = new DWDataSetOperationOption();	
		option.setManagementFieldEnabled(false);	
		DWSQLExecutionResult result = dao.execute(dataset, option);
		return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
	}

    /**
     * Deletes by config_id after the usage check, with table_name and field_id in the map naming
     * what to check. Only config_id goes into the delete row, and this option keeps its default
     * management field setting, unlike in post and put.
     */
    @Transactional(value = "dw-transactionManager", propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public Object delete(final Object params) throws Exception {
		checkParam(params);
		
		DWSQLExecutionResult result = new DWSQLExecutionResult();
		@SuppressWarnings("unchecked")
		Map<String, Object> _params = (Map<String, Object>) params;
		
		Object configId = null;
		if(_params.containsKey(_Field_Config_Id)) {
			// parseLong turns, for example, 12.0 from JSON into 12, and an empty string or null
			// into 0.
			configId = parseLong(_params.get(_Field_Config_Id));
			
			//檢查目前此欄位是否已經寫入資料或有被使用
			String tableName = (String) _params.get(_Field_Table_Name);
			String fieldId = (String) _params.get(_Field_Id);			
			// A field that is in use stops the delete with msg410 before any row is written.
			boolean isFieldUsed = checkIfFieldUsed(tableName, fieldId);
			if(isFieldUsed) {
				throw new DWBusinessException("msg410", messageSource.getMessage("msg410", null, null));
			}
			
			//若未使用，則進行刪除
			//設置文件master open 
			DWDataSet dataset = new DWDataSet(); 
			DWDataTable customizeFieldDWTable = dataset.newTable(_TABLE_MASTER); 
			customizeFieldDWTable.newRow()
							.set(_Field_Config_Id, configId)
							.setState("D");
			
			//設置data set操作空間
			DWDataSetOperationOption option = new DWDataSetOperationOption();		
			result = dao.execute(dataset, option);
			return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
		}
		else {
			throw new DWArgumentException(_Field_Config_Id, _Field_Config_Id +" is not existed!");
		}
	}

	/**
	 * Lists definitions for each table. table_name must hold a list of table names, and the answer
	 * maps each name to its rows, for example ["orders"] gives {"orders":[...]}.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object get(final Object params) throws Exception {
		checkParam(params);
		Map<String, Object> _params = (Map<String, Object>) params;
		if(_params.containsKey(_Field_Table_Name)) {
			// The cast happens before the try, so a table_name that is not a list fails here and
			// the error reaches the caller.
			List<String> targetTables = (List<String>) _params.get(_Field_Table_Name);
			DWDataSetOperationOption option = new DWDataSetOperationOption();
			Map<String, Object> result = new HashMap<>();
			// A failure stops the loop but keeps the tables already read. The error text goes
			// under "dw-message-error", and the answer still reports success.
			try {
				for (String tableName : targetTables) {
					DWQueryInfo queryInfo = new DWQueryInfo();
					queryInfo.setTableName(_TABLE_MASTER);
					queryInfo.addEqualInfo("table_name", tableName);
					DWDataSet dataset = dao.select(queryInfo, option);
					List<Map<String, Object>> rowList = 
							dataTableToList(dataset.getTable(_TABLE_MASTER).getRows());
					result.put(tableName, rowList);
				}	
			} catch (Exception e) {
				final String excpMessage = e.getMessage();
				final StringBuffer message = new StringBuffer("select customize field failed! ");
				if (StringUtils.isNotBlank(excpMessage)) {
					message.append(getLimit(excpMessage, 60));
				}
				log.error(message, e);
				result.put("dw-message-error", message);
			}
			return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
		} else {
			throw new DWArgumentException(_Field_Table_Name, _Field_Table_Name +" is not existed!");
		}
	}

	/**
	 * Only null is rejected here. Params that are not a map fail later, at the cast.
	 */
	private void checkParam(final Object params) throws Exception{
		if (params == null) {
			throw new DWArgumentException("params","params is null!");
		}
	}
	
	/**
	 * Collects each row's data map in the collection's iteration order. An empty collection gives
	 * an empty list.
	 */
	public List<Map<String, Object>> dataTableToList(final DWDataRowCollection dwDataRowCollection) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Iterator<DWDataRow> dataRowIt = dwDataRowCollection.iterator();
		while(dataRowIt.hasNext()) {					
			DWDataRow dwDataRow = dataRowIt.next();
			Map<String, Object> rowMap = dwDataRow.getData();
			result.add(rowMap);
		}
		return result;
		
	}
	
	/**
	 * 檢查指定路徑的欄位是否應用中
	 */
	public boolean checkIfFieldUsed(final String tableName, final String fieldId) throws Exception {

		// the table name is put into the SQL text, so only plain identifiers are accepted
		if (tableName != null && !tableName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?")) {
			// For example, "orders" and "erp.orders" pass this check, and "orders;x" is rejected.
			throw new DWArgumentException(_Field_Table_Name, _Field_Table_Name + " is invalid!");
		}

		// For table orders this gives select count(1) as total from orders where
		// JSON_CONTAINS_PATH(cust_field, 'one', ?), followed by the tenant tag and limit 0, 1.
		final String _SQL_CustomizeField_select_existed_fieldId 
									= new StringBuilder() 
												.append(" select count(1) as total from ")
												.append(tableName)
												.append(" where JSON_CONTAINS_PATH( ")
												.append(_ColumnName_Field)
												.append(" , 'one' , ?) ")
												.append(" ")
												.append(_tag_Tenantsid)
												.append(" limit 0, 1")
												.toString();
		
		// The path bound to the parameter is "$." plus the field id, so field id "color" checks
		// "$.color". With 'one', a row counts when that path exists in its JSON.
		List<Map<String, Object>> data = dao.select(_SQL_CustomizeField_select_existed_fieldId, new Object[] {"$." + fieldId});
		boolean result = false;
		if(data != null && data.size() > 0) {
			// The count is read through its string form, so any numeric type the driver returns is
			// accepted. A missing or empty result counts as unused.
			Long count = Long.valueOf(String.valueOf(data.get(0).get("total")));
			if(count > 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Object 轉 Long
	 */
	private long parseLong(final Object value) {
		// Null or "" gives 0, and a Double is truncated (12.9 gives 12). A Long is kept as it is.
		// Anything else is parsed from its text, so "7" gives 7 and "7.5" throws
		// NumberFormatException.
		long result = 0L;
		if(value != null && value.equals("") == false) {
			if(Double.class.isInstance(value)) {
				result = ((Double) value).longValue();				
			}
			else if(Long.class.isInstance(value)) {
				result = ((Long) value).longValue();
			}
			else {
				result = Long.parseLong(value.toString());
			}
		}
		return result;
	}
	
	/**
	 * Evicts one table's custom fields from the current tenant's metadata cache. The answer holds
	 * tableName, count (the number of cached fields removed, 0 when none) and removed, which is
	 * set only when an entry was removed. A blank table name fails with msg411.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object deleteMetadataCache(Object params) throws Exception {
		checkParam(params);
		Map<String, Object> _params = (Map<String, Object>) params;
		String tableName = (String) _params.get(_Field_Table_Name);
		Map<String, Object> result = new HashMap<>();
		result.put("tableName", tableName);
		if (StringUtils.isNotBlank(tableName)) {
			final Map<String, Object> tenantData 
							= CustomizeFieldUtil.getMetadataCacheByTenant();
			int deletedCount = 0;
			// An entry that holds null is left in place and reported with a count of 0.
			if (tenantData != null && tenantData.containsKey(tableName)) {
				final List<?> custFields = (ArrayList<?>) tenantData.get(tableName);
				if (custFields != null) {
					deletedCount = custFields.size();
					tenantData.remove(tableName);
					result.put("removed", true);
				}
			}
			result.put("count",deletedCount);
			return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
		} else {
			throw new DWArgumentException(_Field_Table_Name,messageSource.getMessage("msg411", null, null));
		}
	}
	
	/**
	 * Cuts the text to length characters and appends "...", so a 75-character text becomes 63
	 * characters. Shorter text is returned unchanged.
	 */
	private static String getLimit(final String value, final int length) {
        final StringBuffer data = new StringBuffer(value);
        if (data.length()>length) {
                data.setLength(length);
                data.append("...");
        }
        return data.toString();
	}
}
