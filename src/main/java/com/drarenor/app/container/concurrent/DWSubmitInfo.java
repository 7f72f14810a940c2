/*
 * Immutable pair of a command and the profile that DWExecutorService passes to the container for
 * it.
 */
package com.drarenor.app.container.concurrent;

import com.drarenor.app.container.DWCommand;

import java.util.Map;

/**
 * A command and the profile it runs with.
 */
public class DWSubmitInfo {

    private final DWCommand command;

    /**
     * Installed in DWServiceContext for the duration of the call; the previous profile is put back
     * afterwards.
     */
    private final Map<String, Object> profile;

    public DWSubmitInfo(DWCommand command, Map<String, Object> profile) {
        this.command = command;
        this.profile = profile;
    }

    public DWCommand getCommand() {
        return command;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }
}
