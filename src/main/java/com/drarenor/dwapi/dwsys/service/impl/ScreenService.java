/*
 * Manages screens stored in a master table, their unit detail rows, a default-screen marker in an
 * extra table and standalone preset rows. Request maps become DWDataSet rows tagged with a
 * "$state" of C, U or D, and DWDao executes those rows. Write methods run in Spring transactions
 * that roll back on any Exception, so a failing step undoes the raw SQL that ran before it. Reads
 * build DWQueryInfo objects and add cascade queries to pull detail or extra rows along with master
 * rows. Most public methods wrap their outcome with DWServiceResultBuilder under message key
 * msg001.
 */
package com.drarenor.dwapi.dwsys.service.impl;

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
import com.drarenor.app.resource.DWModuleMessageResourceBundleUtils;
import com.drarenor.dwapi.dwsys.service.IScreenService;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own apart from the injected DAO, so each call builds a fresh DWDataSet or
 * query and shares nothing with other calls.
 */
public class ScreenService implements IScreenService{
	/**
	 * Injected DAO bean named "dw-dao", the only path through which any method here reads or
	 * writes.
	 */
	@Autowired
	@Qualifier("dw-dao")
	private DWDao dao;
	
	
	private static final String _TABLE_MASTER = "dw_screen"; //画布主档表
	private static final String _TABLE_DETAIL = "dw_screen_unit"; //画布单元表，主档表的明细表
	private static final String _TABLE_EXTRA = "dw_screen_extra"; //存储默认画布
	/**
	 * Target table of postPreSet, putPreSet and getPreSet, kept apart from the screen, unit and
	 * extra tables.
	 */
	private static final String _TABLE_PRESET = "dw_screen_preset";
	
	/**
	 * Key of the screen map inside a post or put request; it has the same text as the master table
	 * name.
	 */
	private static final String _Param_Screen = "dw_screen";
	private static final String _Screen_Id = "screen_id";
	private static final String _Screen_Name = "screen_name";
	private static final String _Screen_Modify_Date = "modify_date";
	/**
	 * Key of the unit list inside a post or put request; if it is absent, units are left alone.
	 */
	private static final String _Param_Unit = "dw_screen_unit";
	private static final String _Unit_Id = "unit_id";
	private static final String _Unit_Name = "unit_name";
	private static final String _Unit_Chain_Id = "chain_id";
	/**
	 * Flag column: getList writes it onto each master row it returns, and getDefault filters extra
	 * rows by it with the value "Y" below.
	 */
	private static final String _Extra_Screen_Default = "screen_default";
	private static final String _Extra_Screen_Default_Value = "Y";
	
	private static final String _Param_PreSet = "dw_screen_preset";

	/**
	 * Physically removes every unit of one screen; put runs it before re-inserting the submitted
	 * units.
	 */
	private static final String _SQL_ScreenService_delete_units_by_screen =
			" delete from dw_screen_unit where screen_id = ? ${tenantsid} ";
	/**
	 * Removes every extra row flagged 'Y', so after putDefault inserts its row exactly one default
	 * is left.
	 */
	private static final String _SQL_ScreenService_delete_screen_of_default =
			" delete from dw_screen_extra where screen_default= 'Y' ${tenantsid} ";
	/**
	 * Lists the screen name and unit ids of the units whose chain_id points at the given screen
	 * id, joining units to their own screens.
	 */
	private static final String _SQL_ScreenService_select_screen_of_chainId =
			" select screen.screen_name, unit.screen_id, unit.unit_name, unit.unit_id from dw_screen_unit as unit, dw_screen as screen "
					+" where unit.screen_id = screen.screen_id and unit.chain_id =  ? -${tenantsid} ";
	/**
	 * Run after a screen is deleted, so units elsewhere do not keep a chain_id that points at a
	 * screen that no longer exists.
	 */
	private static final String _SQL_ScreenService_update_chain_of_unit =
            " update dw_screen_unit set chain_id = null "
                    + " where chain_id = ? ${tenantsid} ";
	
	//1. 创建画布(同时创建单元管理)
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackForClassName = "Exception")
	public Object post(Object params) throws Exception {
		// Rejects null before the unchecked cast; a non-map argument fails at the cast instead.
		this.checkParam(params);
		
		Map<String,Object> paramsMap  =(Map<String,Object>)params;
		
		Map<String,Object> screenMap = (Map<String, Object>) paramsMap.get(ScreenService._Param_Screen);
		// Writes "$state" into the caller's own map, so the caller sees the extra key afterwards.
		screenMap.put("$state", "C");
		DWDataSet dataset = new DWDataSet();
		DWDataTable screenDWTable = dataset.newTable(ScreenService._TABLE_MASTER);
		screenDWTable.newRow(screenMap);
		
		// The unit list is optional; a screen can be created with no units.
		if(paramsMap.containsKey(ScreenService._Param_Unit)) {
			DWDataTable unitDWTable = dataset.newTable(ScreenService._TABLE_DETAIL);
			
			List<Map<String,Object>> unitListMap = (List<Map<String, Object>>) paramsMap.get(ScreenService._Param_Unit);
			for(Map<String, Object> unitMap:unitListMap) {
				DWDataRow unitRow = unitDWTable.newRow(unitMap);
				// Each unit row is marked for insert after being copied from its map; post does
				// not set screen_id on unit rows itself.
				unitRow.set("$state", "C");
			}
		}
		
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		// Registers both tables as auto-increment sources for the insert, which runs as one
		// dataset together with the unit rows.
		option.getInsertOption().getAutoIncrementOption().addSource(ScreenService._TABLE_MASTER, ScreenService._TABLE_DETAIL);
		DWSQLExecutionResult result = dao.execute(dataset,option);
		
		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), result);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackForClassName = "Exception")
	public Object put(Object params) throws Exception {
		this.checkParam(params);
		
		Map<String,Object> paramsMap  =(Map<String,Object>)params;
		
		Map<String,Object> screenMap = (Map<String, Object>) paramsMap.get(ScreenService._Param_Screen);
		
		// The empty default is never used, because a missing screen_id throws at the else branch.
		Object screenId = "";
		if(screenMap.containsKey(ScreenService._Screen_Id)==true) {
			screenId = screenMap.get(ScreenService._Screen_Id);
			
			//更新修改时间
			LocalDateTime modifyDateTime = LocalDateTime.now();
			// Refreshing modify_date on every update moves this screen to the top of getList,
			// which sorts by that column in descending order.
			screenMap.put(ScreenService._Screen_Modify_Date, modifyDateTime);
			
			DWDataSet dataset = new DWDataSet();
			
			DWDataTable screenDWTable = dataset.newTable(ScreenService._TABLE_MASTER);
			DWDataRow screenRow = screenDWTable.newRow(screenMap);
			screenRow.set("$state", "U");
			
			// If the key is present, even with an empty list, all existing units are deleted; an
			// empty list therefore leaves the screen with no units.
			if(paramsMap.containsKey(ScreenService._Param_Unit)) {
				DWDataTable unitDWTable = dataset.newTable(ScreenService._TABLE_DETAIL);
				
				//删除已存在的流程组件
				dao.update(ScreenService._SQL_ScreenService_delete_units_by_screen, new Object[] {screenId});
				
				//重新添加流程组件(删除是是物理删除)
				List<Map<String,Object>> unitListMap = (List<Map<String, Object>>) paramsMap.get(ScreenService._Param_Unit);
				for(Map<String, Object> unitMap:unitListMap) {
					DWDataRow unitRow = unitDWTable.newRow(unitMap);
					// Overwrites any screen_id in the unit map so the re-inserted units belong to
					// the screen being updated.
					unitRow.set(ScreenService._Screen_Id, screenId);
					unitRow.set("$state", "C");
				}
			}
			
			DWSQLExecutionResult result = dao.execute(dataset);
			
			return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), result);
		}else {
			throw new DWArgumentException(ScreenService._Screen_Id,"screen_id is not existed!") ;
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackForClassName = "Exception")
	public Object delete(Object params) throws Exception {
		this.checkParam(params);
		// Returned empty when screen_id is absent; the call then reports success without deleting
		// anything.
		DWSQLExecutionResult result = new DWSQLExecutionResult();

		Map<String,Object> paramsMap  =(Map<String,Object>)params;
		if(paramsMap.containsKey(ScreenService._Screen_Id)==true) {
			Object screenId = paramsMap.get(ScreenService._Screen_Id);
			
			DWDataSet dataset = new DWDataSet();
			DWDataTable screenDWTable = dataset.newTable(ScreenService._TABLE_MASTER);
			// The row holds only the key, which is enough for a delete marked "D".
			screenDWTable.newRow().set(ScreenService._Screen_Id, screenId)
			.set("$state", "D");
			
			DWDataSetOperationOption option = new DWDataSetOperationOption();
			option.addCascadeDeleting(ScreenService._TABLE_MASTER, ScreenService._TABLE_DETAIL);//级联删除明细表的数据
			option.addCascadeDeleting(ScreenService._TABLE_MASTER, ScreenService._TABLE_EXTRA);//级联删除extra表的数据
			
			// The cascade delete must come before the chain cleanup; both run in one transaction,
			// so a failure in either rolls back both.
			result =  dao.execute(dataset, option);
			//删除画布后，清空其他单元中指向此画布的chain_id
			dao.update(ScreenService._SQL_ScreenService_update_chain_of_unit, new Object[] { screenId });
		}
		

		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), result);
	}

	@Override
	public Object getList() throws Exception {
		DWQueryInfo queryInfo = new DWQueryInfo();
		queryInfo.setTableName(ScreenService._TABLE_MASTER);
		//排序
		queryInfo.getOrderfields().add(new DWQueryOrderby(ScreenService._Screen_Modify_Date,"desc"));		
		
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		// Each screen is returned together with its unit rows.
		option.addCascadeQuery(ScreenService._TABLE_MASTER, ScreenService._TABLE_DETAIL);
		DWDataSet datasetMaster = dao.select(queryInfo, option);
		
		if(datasetMaster !=null) {
			// Reads the whole extra table without filtering on screen_default.
			DWDataSet datasetExtra = this.getExtra();
			DWDataRowCollection rowCollect = datasetExtra.getTable(ScreenService._TABLE_EXTRA).getRows();
			//如果Extra表存在默认画布信息，则和主档中的每一个画布信息一一对应
			BigInteger screenIdDefault = null;
			BigInteger screenIdMaster = null;
			
			// Only the first extra row counts as the default. If the table is empty, every screen
			// is marked "N".
			if(rowCollect.size()>0) {
				DWDataRow defaultrow = rowCollect.get(0);
				screenIdDefault = (BigInteger) defaultrow.get(ScreenService._Screen_Id);
			} 
			
			DWDataRowCollection rowMasterCollect = datasetMaster.getTable(ScreenService._TABLE_MASTER).getRows();
			for(DWDataRow masterRow:rowMasterCollect) {
				// The cast assumes the DAO returns screen_id as a BigInteger. Example: default id
				// 5 and master ids 5 and 7 give 5 "Y" and 7 "N".
				screenIdMaster = (BigInteger)masterRow.get(ScreenService._Screen_Id);
				if(screenIdDefault!=null) { //找到了默认画布
					if(screenIdMaster.equals(screenIdDefault)) {
						masterRow.set(ScreenService._Extra_Screen_Default, ScreenService._Extra_Screen_Default_Value);
					}else {
						masterRow.set(ScreenService._Extra_Screen_Default, "N");
					}
					
				}else {
					masterRow.set(ScreenService._Extra_Screen_Default, "N");
				}
			}
			
		}

		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), datasetMaster);
	}
	
	//将某个画布设为系统默认，每个租户仅且仅一个系统默认画布
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackForClassName = "Exception")
	public Object putDefault(Object params) throws Exception {
		// Skips checkParam: a null argument is valid here and means "clear the default only".
		DWSQLExecutionResult result = new DWSQLExecutionResult();
		
		//为空时，表示仅清除默认画布
		Map<String,Object> paramsMap;
		if(params == null) {
			paramsMap = new HashMap<String,Object>();
		}else {
			paramsMap = (Map<String,Object>)params;
		}
		//清空默认的画布
		int deletedCount =  dao.update(ScreenService._SQL_ScreenService_delete_screen_of_default, new Object[] {});
		
		// Clear-only path: the number of deleted rows goes into the result as the extra table's
		// generated keys; removing 2 old markers yields [2].
		if(paramsMap.size()==0) {
			List<Object> sqlresult = new ArrayList<Object>();
			sqlresult.add(deletedCount);
			result.addGeneratedKeys(ScreenService._TABLE_EXTRA,sqlresult);
		}else {
			DWDataSet dataset = new DWDataSet();
			// Inserts a single extra row holding the submitted screen_id.
			DWDataRow cleanScreenDefaultFlagRow = dataset.newTable(ScreenService._TABLE_EXTRA).newRow();
			
			cleanScreenDefaultFlagRow.set(ScreenService._Screen_Id, paramsMap.get(ScreenService._Screen_Id));
			cleanScreenDefaultFlagRow.set("$state", "C");
			
			result =  dao.execute(dataset);
		}
		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), result);
	}
	
	//获取画布详情(同时获取单元和extra信息)
	@Override
	public Object get(Object params) throws Exception {
		this.checkParam(params);
		
		Map<String,Object> paramsMap  =(Map<String,Object>)params;
		
		if(paramsMap.containsKey(ScreenService._Screen_Id)==true) {
			Object screenId = paramsMap.get(ScreenService._Screen_Id);
			
			DWQueryInfo queryInfo = new DWQueryInfo();
			queryInfo.setTableName(ScreenService._TABLE_MASTER);
			// Filters master rows to the one screen; the cascades below pull its units and extra
			// rows.
			queryInfo.addEqualInfo(ScreenService._Screen_Id, screenId);
			
			DWDataSetOperationOption option = new DWDataSetOperationOption();
			option.addCascadeQuery(ScreenService._TABLE_MASTER, ScreenService._TABLE_DETAIL);
			option.addCascadeQuery(ScreenService._TABLE_MASTER, ScreenService._TABLE_EXTRA);
			
			DWDataSet dataset = dao.select(queryInfo,option);
			
			return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), dataset);
		}else {
			// A params map without screen_id is an argument error, not an empty result.
			throw new DWArgumentException(ScreenService._Screen_Id,"screen_id is not existed!");
		}
	}
	
	//获取默认画布
	@Override
	public Object getDefault(Object params) throws Exception {
		// Params must be non-null, although the method reads nothing from them.
		this.checkParam(params);
		
		//先从Extra表中获取默认画布id
		List<String> selectFields = new ArrayList<String>();
		selectFields.add(ScreenService._Screen_Id);
		DWQueryInfo queryInfo = new DWQueryInfo();
		queryInfo.setSelectFields(selectFields);
		queryInfo.setTableName(ScreenService._TABLE_EXTRA);
		// Selects only screen_id from extra rows flagged "Y".
		queryInfo.addEqualInfo(ScreenService._Extra_Screen_Default, ScreenService._Extra_Screen_Default_Value);
		DWDataSet dataset = dao.select(queryInfo);
		
		DWDataRowCollection rowCollect = dataset.getTable(ScreenService._TABLE_EXTRA).getRows();
		// Stays empty when no default exists, so callers get an empty dataset rather than an
		// error.
		DWDataSet datasetMaster = new DWDataSet();
		if(rowCollect.size()>0) {
			// Only the first flagged row is used, matching getList.
			DWDataRow defaultrow = rowCollect.get(0);
			BigInteger screenId = (BigInteger) defaultrow.get(ScreenService._Screen_Id);
			//再用screenid去获取Screen表中的画布
			DWQueryInfo queryInfoMaster = new DWQueryInfo();
			queryInfoMaster.setTableName(ScreenService._TABLE_MASTER);
			queryInfoMaster.addEqualInfo(ScreenService._Screen_Id, screenId);
			
			DWDataSetOperationOption option = new DWDataSetOperationOption();
			// Cascades units only; the extra rows are not returned here.
			option.addCascadeQuery(ScreenService._TABLE_MASTER, ScreenService._TABLE_DETAIL);
			
			datasetMaster = dao.select(queryInfoMaster,option);
		}
		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), datasetMaster);
	}
	
	//检查前端输入参数是否为空
	private void checkParam(Object params) throws Exception {
		// Only null is checked; missing keys are handled by each caller.
		if(params==null) {
			throw new DWArgumentException("params","params is null!");
		}
	}
	
	@Override
	public Object getRelation(Object params) throws Exception {
		this.checkParam(params);
		
		Map<String,Object> paramsMap  =(Map<String,Object>)params;
		
		// If the key is absent, null is bound as the SQL parameter.
		Object screenId = null;
		if(paramsMap.containsKey(ScreenService._Screen_Id)==true) {
			screenId = paramsMap.get(ScreenService._Screen_Id);
		}  
		
		Map<String,Object> result = new HashMap<String,Object>();
		
		// Result is the list of units whose chain_id refers to this screen, put under the "chain"
		// key.
		Object chain = getChainByScreen(screenId);
		
		result.put("chain", chain);
		
		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), result);
		
	}
	
	/**
	 * Runs the raw join SQL and returns the DAO result directly, without the result builder
	 * wrapping used by the other public methods.
	 */
	public Object getChainByScreen(Object screenId) throws Exception {
		return dao.select(ScreenService._SQL_ScreenService_select_screen_of_chainId, new Object[] {screenId});
	}
	
	/**
	 * Unfiltered select of the whole extra table, used by getList to find the default screen.
	 */
	private DWDataSet getExtra() throws Exception {
		DWQueryInfo queryInfoMaster = new DWQueryInfo();
		queryInfoMaster.setTableName(ScreenService._TABLE_EXTRA);
		return dao.select(queryInfoMaster);
	}
	
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackForClassName = "Exception")
	public Object postPreSet(Object params) throws Exception {
		this.checkParam(params);
		
		Map<String,Object> paramsMap  =(Map<String,Object>)params;
		
		// A request without the preset key leaves preSetMap null, and the put below then fails.
		Map<String,Object> preSetMap = (Map<String, Object>) paramsMap.get(ScreenService._Param_PreSet);
		DWDataSet dataset = new DWDataSet();
		DWDataTable screenDWTable = dataset.newTable(ScreenService._TABLE_PRESET);
		// Marks the caller's map for insert before it is copied into a row.
		preSetMap.put("$state", "C");
		screenDWTable.newRow(preSetMap);
		
		DWSQLExecutionResult result = dao.execute(dataset);
		
		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), result);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackForClassName = "Exception")
	public Object putPreSet(Object params) throws Exception {
		this.checkParam(params);
		
		Map<String,Object> paramsMap  =(Map<String,Object>)params;
		
		Map<String,Object> preSetMap = (Map<String, Object>) paramsMap.get(ScreenService._Param_PreSet);
		DWDataSet dataset = new DWDataSet();
		DWDataTable screenDWTable = dataset.newTable(ScreenService._TABLE_PRESET);
		// Marked for update; which row gets updated depends on the key columns present in the
		// submitted map.
		preSetMap.put("$state", "U");
		screenDWTable.newRow(preSetMap);
		
		DWSQLExecutionResult result = dao.execute(dataset);
		
		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), result);
	}

	@Override
	public Object getPreSet() throws Exception {
		// Returns every preset row with no filter or ordering.
		DWQueryInfo queryInfo = new DWQueryInfo();
		queryInfo.setTableName(ScreenService._TABLE_PRESET);
		
		DWDataSet dataset = dao.select(queryInfo);
		return DWServiceResultBuilder.build(true, DWModuleMessageResourceBundleUtils.getString("msg001","msg001"), dataset);
	}
	
}
