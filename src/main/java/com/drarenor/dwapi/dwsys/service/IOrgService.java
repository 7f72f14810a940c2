/*
 * Looks up organization data from a search criteria map.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

import java.util.Map;

public interface IOrgService extends DWService {

    public Object getOrg(Map<String, Object> searchCriteria) throws Exception;
}
