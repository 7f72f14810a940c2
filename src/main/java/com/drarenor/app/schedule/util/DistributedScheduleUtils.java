package com.drarenor.app.schedule.util;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.utils.DWTenantUtils;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This node's part among schedule nodes, from the settings: dwScheduleRole is standalone (the
 * default), master, worker or ap; dwScheduleNodeId names the node (default: the host name). A
 * worker tells the database it is alive every dwScheduleHeartbeatSeconds; a master counts a worker
 * offline when it has not been heard from for dwScheduleWorkerTimeoutSeconds.
 */
public final class DistributedScheduleUtils {

    public static final String ROLE_STANDALONE = "standalone";

    public static final String ROLE_MASTER = "master";

    public static final String ROLE_WORKER = "worker";

    public static final String ROLE_AP = "ap";

    private static final String SQL_SELECT_OFFLINE_WORKERS = "SELECT worker_id FROM dw_schedule_worker"
            + " WHERE role = ? AND last_heartbeat < ? -" + DWTenantUtils.getTenantTagByColumnName();

    private DistributedScheduleUtils() {
    }

    public static String getRole() {
        return DWApplicationConfigUtils.getProperty("dwScheduleRole", ROLE_STANDALONE).trim().toLowerCase();
    }

    public static String getNodeId() {
        String nodeId = DWApplicationConfigUtils.getProperty("dwScheduleNodeId", "");
        if (nodeId.isBlank()) {
            try {
                nodeId = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                nodeId = ROLE_STANDALONE;
            }
        }
        return nodeId;
    }

    public static int getHeartbeatSeconds() {
        return Integer.parseInt(DWApplicationConfigUtils.getProperty("dwScheduleHeartbeatSeconds", "30"));
    }

    public static int getWorkerTimeoutSeconds() {
        return Integer.parseInt(DWApplicationConfigUtils.getProperty("dwScheduleWorkerTimeoutSeconds", "90"));
    }

    public static boolean isStandalone() {
        return ROLE_STANDALONE.equals(getRole());
    }

    public static boolean isHigherMaster() {
        return ROLE_MASTER.equals(getRole());
    }

    public static boolean isWorker() {
        return ROLE_WORKER.equals(getRole());
    }

    public static boolean isAp() {
        return ROLE_AP.equals(getRole());
    }

    /**
     * Refuses while a worker known to the database has not been heard from within the timeout.
     */
    public static void assertHaveNoOfflineWorkers() throws Exception {
        Timestamp heardSince = new Timestamp(System.currentTimeMillis() - getWorkerTimeoutSeconds() * 1000L);
        List<Map<String, Object>> offline = DWScheduleContext.getInstance().getDao()
                .select(SQL_SELECT_OFFLINE_WORKERS, new Object[] { ROLE_WORKER, heardSince });
        if (!offline.isEmpty()) {
            throw new DWBusinessException("schedules cannot be changed while workers are offline: "
                    + offline.stream().map(row -> String.valueOf(row.get("worker_id"))).collect(Collectors.joining(", ")));
        }
    }
}
