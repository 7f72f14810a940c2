/*
 * Reads pages of operation-log records through the operation-log DAO. get returns log headers,
 * each with its rows from dw_log_operation_sql, and getError returns error rows. Both overwrite
 * the table name on the caller's query info and turn tenant handling off before the paged select.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.dwapi.dwsys.service.IOperateLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class OperateLogService implements IOperateLogService {

	@Autowired(required = false)
	@Qualifier("dw-log-operation-db-dao")
	private DWDao daoOperation;

	@Override
	public Object get(DWPagableQueryInfo queryInfo) throws Exception {
		// query operation log header
		queryInfo.setTableName("dw_log_operation");
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		// Adds dw_log_operation_sql rows to each header row of the same result.
		option.addCascadeQuery("dw_log_operation", "dw_log_operation_sql");
		Object result = daoOperation.selectWithPage(queryInfo, option);
		// return result data
		return DWServiceResultBuilder.build(result);
	}

	@Override
	public Object getError(DWPagableQueryInfo queryInfo) throws Exception {
		// query operation log error
		queryInfo.setTableName("dw_log_operation_error");
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		Object result= daoOperation.selectWithPage(queryInfo, option);
		// return result data
		return DWServiceResultBuilder.build(result);
	}
}
