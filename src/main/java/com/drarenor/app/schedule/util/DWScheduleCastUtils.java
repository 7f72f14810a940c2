/*
 * Builds a DWScheduleQuartzInfo from a map keyed by dw_schedule column names. Text fields pass
 * through text, so whole numbers lose a trailing ".0". The parameter may come as a map or as JSON
 * text, and tenantsid is parsed to a Long.
 */
package com.drarenor.app.schedule.util;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;

import java.util.Map;

/**
 * Turns a schedule given as a map (the columns of dw_schedule, as the calls' bodies and the
 * table's rows hold them) into a DWScheduleQuartzInfo; absent keys stay null.
 */
public final class DWScheduleCastUtils {

    private DWScheduleCastUtils() {
    }

    @SuppressWarnings("unchecked")
    public static DWScheduleQuartzInfo convertMapToDWScheduleQuartzInfo(Map<String, Object> map) {
        DWScheduleQuartzInfo info = new DWScheduleQuartzInfo();
        // A null map gives an empty info, not null, so callers can read its fields without a null
        // check.
        if (map == null) {
            return info;
        }
        info.setScheduleId(text(map.get("schedule_id")));
        info.setScheduleName(text(map.get("schedule_name")));
        info.setProgramCode(text(map.get("program_code")));
        info.setModuleName(text(map.get("module_name")));
        info.setJobName(text(map.get("job_name")));
        info.setCronExpression(text(map.get("cron_expression")));
        Object parameter = map.get("parameter");
        if (parameter instanceof String json) {
            // JSON text is parsed with the program's Gson into a Map, and blank text means no
            // parameters; a map given directly is kept as it is.
            parameter = json.isBlank() ? null : DWGsonProvider.getGson().fromJson(json, Map.class);
        }
        info.setParameter((Map<String, Object>) parameter);
        info.setEnableStatus(text(map.get("enable_status")));
        info.setIsOffBySchedule(text(map.get("is_off_by_schedule")));
        info.setWorkerId(text(map.get("worker_id")));
        Object tenantSid = map.get("tenantsid");
        // Going through text lets a Double 42.0, a Long 42 or the string "42" all become 42L; a
        // fraction such as 4.5 becomes "4.5" and makes Long.valueOf throw.
        info.setTenantSid(tenantSid == null ? null : Long.valueOf(text(tenantSid)));
        info.setTenantId(text(map.get("tenant_id")));
        return info;
    }

    private static String text(Object value) {
        // A number equal to its rounding is written as digits, e.g. 7.0 gives "7", while 7.5 falls
        // through to toString and gives "7.5".
        if (value instanceof Number number && number.doubleValue() == Math.rint(number.doubleValue())) {
            return String.valueOf(number.longValue());
        }
        return value == null ? null : value.toString();
    }
}
