/*
 * Binds the schedule context to the Spring container's lifecycle: start hands the injected DAO to
 * the DWScheduleContext singleton, stop stops it, and a failure in either becomes an
 * IllegalStateException.
 */
package com.drarenor.app.schedule.context;

import com.drarenor.app.dao.DWDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Starts the schedule context with the program (arming the stored schedules) and stops it with
 * the program.
 */
@Component
public class DWScheduleLifecycle implements SmartLifecycle {

    @Autowired
    @Qualifier("dw-dao")
    private DWDao dao;

    /**
     * Volatile, so a value written by start or stop is seen by isRunning on any thread.
     */
    private volatile boolean running;

    @Override
    public void start() {
        try {
            DWScheduleContext.getInstance().start(dao);
            // Set only after the context has started, so a failed start leaves isRunning false.
            running = true;
        } catch (Exception e) {
            throw new IllegalStateException("the schedules cannot be started", e);
        }
    }

    @Override
    public void stop() {
        // Cleared before stopping, so isRunning already reports false even when stopping throws.
        running = false;
        try {
            DWScheduleContext.getInstance().stop();
        } catch (Exception e) {
            throw new IllegalStateException("the schedules cannot be stopped", e);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
