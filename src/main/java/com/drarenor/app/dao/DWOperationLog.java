/*
 * Keeps a per-thread list of the SQL statements and their parameters while one dispatched call
 * runs, then stores that list as log rows. logged opens the list, runs the call and passes the
 * outcome to write. record appends only while logged is active on the same thread. write turns the
 * list or the exception into a data set and saves it through the log DAO bean.
 */
package com.drarenor.app.dao;

import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWReferenceDataRowCollection;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The operation log of the calls through the dispatcher: a call whose "dw-dao" wrote records a
 * dw_log_operation row (who, tenant, module, service, method, time) with its statements in
 * dw_log_operation_sql; a call that fails records a dw_log_operation_error row. Both are written
 * through "dw-log-operation-db-dao".
 */
public final class DWOperationLog {

    private static final Log log = LogFactory.getLog(DWOperationLog.class);

    /**
     * Null outside logged, so record does nothing on any other path; each element pairs the SQL
     * text with its parameters as JSON.
     */
    private static final ThreadLocal<List<Object[]>> STATEMENTS = new ThreadLocal<>();

    private DWOperationLog() {
    }

    /** Runs the call of the target method and logs what it wrote, or that it failed. */
    public static Object logged(DWTargetAPI target, Callable<Object> call) throws Exception {
        // A fresh list for each call, so statements from an earlier task on a pooled thread are
        // not carried over.
        STATEMENTS.set(new ArrayList<>());
        try {
            Object result = call.call();
            write(target, null);
            return result;
        } catch (Exception e) {
            // The log is written before rethrowing, so the caller still gets the original
            // exception.
            write(target, e);
            throw e;
        } finally {
            // An Error from the call skips both write calls, so this removal is what keeps the
            // list from staying on the thread.
            STATEMENTS.remove();
        }
    }

    static void record(String sql, List<Object> params) {
        List<Object[]> statements = STATEMENTS.get();
        if (statements != null) {
            // Numbers, booleans, dates and nulls go to Gson as they are, and any other value
            // becomes its String.valueOf text; for example, params [7, null, true] are stored as
            // the JSON [7,null,true].
            List<Object> values = params.stream().map(value -> value == null || value instanceof Number || value instanceof Boolean
                    || value instanceof Date ? value : String.valueOf(value)).toList();
            statements.add(new Object[] { sql, DWGsonProvider.getGson().toJson(values) });
        }
    }

    private static void write(DWTargetAPI target, Exception failure) {
        List<Object[]> statements = STATEMENTS.get();
        STATEMENTS.remove();
        // A successful call that wrote nothing leaves no log row, but a failure is logged even
        // with no statements.
        if (failure == null && statements.isEmpty()) {
            return;
        }
        try {
            Map<String, Object> profile = DWServiceContext.getContext().getProfile();
            DWDataSet dataset = new DWDataSet();
            DWDataRow row = dataset.newTable(failure == null ? "dw_log_operation" : "dw_log_operation_error").newRow()
                    .set("user_id", profile.get("userId")).set("user_name", profile.get("userName"))
                    .set("tenant_id", profile.get("tenantId")).set("tenantsid", profile.get("tenantSid"))
                    .set("module_name", target.getModuleName()).set("service_name", target.getServiceName())
                    .set("method_name", target.getMethod().getMethodName()).set("operate_time", new Date());
            if (failure == null) {
                // The statements become a child collection, numbered by seq from 1 in the order
                // they ran.
                DWReferenceDataRowCollection sqls = new DWReferenceDataRowCollection("dw_log_operation_sql");
                for (int i = 0; i < statements.size(); i++) {
                    sqls.add(new DWDataRow().set("seq", i + 1).set("sql_text", statements.get(i)[0]).set("sql_params", statements.get(i)[1]));
                }
                row.set("dw_log_operation_sql", sqls);
            } else {
                // A failed call keeps only the exception's text, not the statements it ran.
                row.set("message", String.valueOf(failure));
            }
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            option.setManagementFieldEnabled(false);
            ((DWDao) SpringContextUtils.getBean("dw-log-operation-db-dao")).execute(dataset, option);
        } catch (Exception e) {
            // Errors while logging are only reported here, so they never replace the call's own
            // result or exception.
            log.error("the operation log was not written", e);
        }
    }
}
