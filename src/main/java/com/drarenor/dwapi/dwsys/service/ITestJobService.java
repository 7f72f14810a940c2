/*
 * Marker for a test job that is both a service and a job, adding no methods of its own.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWService;

public interface ITestJobService extends DWService, DWJob {

}
