/*
 * Wraps a fixed thread pool. submit copies the command's parameters and queues a task that calls
 * DWContainerContext.invoke with the submit info's profile. It returns the task's Future, which
 * yields the service's result or its exception.
 */
package com.drarenor.app.container.concurrent;

import com.drarenor.app.container.DWCommand;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.service.DWServiceContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs service commands in the background, each through the container with its profile.
 */
public class DWExecutorService {

    private final ExecutorService executor;

    public DWExecutorService(int threads) {
        // threads must be positive; Executors rejects zero or less with IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool(threads);
    }

    public Future<Object> submit(DWSubmitInfo submitInfo) {
        DWCommand command = submitInfo.getCommand();
        // The entries are copied at submit time into the map type invoke takes, so later changes
        // to the command's map do not reach the call.
        DWDefaultParameters parameters = new DWDefaultParameters();
        parameters.putAll(command.getParameters());
        Future<Object> future = executor.submit(() -> {
            try {
                return DWContainerContext.getInstance().invoke(command.getModuleName(), command.getServiceName(),
                        command.getMethodName(), parameters, submitInfo.getProfile());
            } finally {
                // DWServiceContext is cleared on the worker thread after every task, whether the
                // call returned or threw.
                DWServiceContext.clear();
            }
        });
        executor.shutdown();
        return future;
    }
}
