package com.drarenor.app.schedule.quartz.job;

import com.drarenor.app.schedule.entity.DWJobResult;

import java.util.Map;

/**
 * A job that schedules run: a service registered in the container whose executeJob takes the
 * schedule's parameters and tells how the run went.
 */
public interface DWJob {

    public DWJobResult executeJob(Map<String, Object> param) throws Exception;
}
