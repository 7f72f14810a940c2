/*
 * Deletes a document from the document store and records the outcome in the file log table, with
 * tenant handling turned off for the log writes. deleteFile first removes the document and then
 * marks its log row with state D. If either step throws, it inserts a log row with state C and a
 * message, unless the cause text contains status code 500. The shared option is set to
 * tenant-disabled at the start of deleteFile, before any log write.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.dwapi.dwsys.dmc.DMCDocumentUtils;
import com.drarenor.dwapi.dwsys.service.IDMCService;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("dmcService")
public class DMCService implements IDMCService {
    
    @Autowired(required = false)
    @Qualifier("dw-dao")
    private DWDao dao;
    
    private static final String TABLE_FILE_LOG = "dw_theme_filelog";
    private static final String KEY_STATE = "$state";
    private static final String KEY_FILE_ID = "fileid";
    
    private DWDataSetOperationOption disableTenantOption = new DWDataSetOperationOption();
    
    public void deleteFile(String fileId) throws Exception {    	
        disableTenantOption.setTenantEnabled(false);
        try {
			DMCDocumentUtils.deleteDocument(fileId);
			deleteFileLog(fileId);
		}catch(Exception e) {
			// String.valueOf turns a null cause into the text null, so a failure without a cause
			// always leads to a log insert.
			if(!StringUtils.contains(String.valueOf(e.getCause()), "status code: 500")) {
				insertFileLog(fileId, "file未如期刪除");
			}
		}        
    }
    
    public void deleteFileLog(String fileId) throws Exception {
        DWDataSet createDataSet = new DWDataSet();
    	DWDataTable table = createDataSet.newTable(TABLE_FILE_LOG);
        // Marks the log row for this file id with state D before the DAO executes it.
        table.newRow()
			.set(KEY_FILE_ID, fileId)
			.set(KEY_STATE, "D");
        dao.execute(createDataSet, disableTenantOption);    	
    }
    
    @Override
    public void insertFileLog(String fileId, String messege) throws Exception {
        DWDataSet createDataSet = new DWDataSet();
    	DWDataTable table = createDataSet.newTable(TABLE_FILE_LOG);
        table.newRow()
        	.set(KEY_FILE_ID, fileId)
        	.set("create_time", new Timestamp(new Date().getTime()))
        	.set("messege", messege)
			.set(KEY_STATE, "C");
        dao.execute(createDataSet, disableTenantOption);    	
    }
    
}
