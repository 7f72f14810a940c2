/*
 * Serves site status rows through the injected DAO. getDapStatus reads one page of a site's rows
 * at or after a given time. post hands a non-empty data set to the DAO to execute. Both wrap their
 * output in a success result.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.dwapi.dwsys.service.ICheckResultReceiverService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class CheckResultReceiverService implements ICheckResultReceiverService {

	@Autowired(required =  false)
	@Qualifier("dw-dao")
	private DWDao dao;	
	
	public Object getDapStatus(String siteId, Date time, int pageSize,int nowPage) throws Exception {
		DWQueryInfo queryInfo = new DWQueryInfo();
		queryInfo.setTableName("site_status");			
		
		String sql = "select * from site_status where site_id = ? and timestamp >= ? limit ?, ?";
		// The offset is (nowPage-1)*pageSize, so nowPage counts from 1: page 3 with a page size of
		// 20 skips 60 rows and returns up to 20.
		DWDataSet dataset = dao.select(queryInfo,sql,new Object[] {siteId, time, (nowPage-1)*pageSize, pageSize});			
		
		return DWServiceResultBuilder.build(true, "success", dataset);	
	}
	
	public Object post(DWDataSet dataset) throws Exception{
		// Rejects a null data set, or one with no tables, before any DAO call is made.
		if (dataset == null || dataset.getTables().size() == 0) 
			throw new DWArgumentException(
					"dataset",
					"dataset is null or empty!");
		Object resultData =	dao.execute(dataset);
		return DWServiceResultBuilder.build(true, "success", resultData);
	}

}
