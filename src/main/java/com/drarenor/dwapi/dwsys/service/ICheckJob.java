/*
 * Contract for a check job that is both a service and a job; executeJob takes a parameter map and
 * returns a DWJobResult.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWService;

import java.util.Map;

public interface ICheckJob extends DWService, DWJob {

    public DWJobResult executeJob(Map<String, Object> param) throws Exception;

}
