/*
 * Implements a check job whose executeJob ignores the parameter map and always returns a new
 * result that is marked completed, with the message success and an empty detail.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.dwapi.dwsys.service.ICheckJob;

import java.util.Map;

public class CheckJob implements ICheckJob{

	public DWJobResult executeJob(Map<String, Object> paramMap) throws Exception {
	    DWJobResult jobResult = new DWJobResult() ;
		
		jobResult.setMessage("success");
		jobResult.setMessageDetail("");
		jobResult.setExecuteStatus("completed");	
	    return jobResult;
	}
}
