/*
 * Report language lists and report lookup by report id. Each has a deprecated overload.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

public interface IReportService extends DWService {

    public Object getListLanguage(String lang) throws Exception;

    /**
     * getListLanguage(lang) is the non-deprecated form without tenantId.
     */
    @Deprecated
    public Object getListLanguage(String lang, String tenantId) throws Exception;

    public Object get(String reportId) throws Exception;

    /**
     * get(reportId) is the non-deprecated form without userId.
     */
    @Deprecated
    public Object get(String reportId, String userId) throws Exception;

}
