package com.drarenor.app.schedule.quartz.job;

import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.service.DWServiceContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * What Quartz runs when a schedule fires: the schedule's job, through the schedule context, which
 * records the run.
 */
public class DWScheduleQuartzJob implements Job {

    public static final String KEY_INFO = "info";

    @Override
    public void execute(JobExecutionContext context) {
        try {
            DWScheduleContext.getInstance().run((DWScheduleQuartzInfo) context.getMergedJobDataMap().get(KEY_INFO),
                    DWScheduleContext.TRIGGER_SCHEDULE);
        } finally {
            DWServiceContext.clear();
        }
    }
}
