/*
 * Batch start and stop of tenant schedules, together with lookups of app info and of app and
 * tenant lists. postStop has both a no-argument overload and one taking input, while postStart
 * takes input only.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

public interface ITenantScheduleBatchService extends DWService {

    /**
     * 集团批量關閉租戶排程
     */
    public Object postStop() throws Exception;

    /**
     * 集團批量關閉租戶排程
     */
    public Object postStop(Object inputData) throws Exception;

    /**
     * 集團批量啟動租戶排程
     */
    public Object postStart(Object inputData) throws Exception;

    /**
     * 獲取所有App資訊
     */
    public Object getAppInfo() throws Exception;

    /**
     * 獲取指定App資訊
     */
    public Object getAppInfo(String appCode) throws Exception;

    /**
     * 獲取app清單
     */
    public Object getAppList() throws Exception;

    /**
     * 獲取租戶清單
     */
    public Object getTenantList() throws Exception;


}
