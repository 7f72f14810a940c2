/*
 * Applies an update from a token map and a request map, both holding string values; marked
 * AllowAnonymous.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import java.util.Map;

public interface IOnPremisesUpdateService extends DWService {

    @AllowAnonymous
    public Object putUpdate(Map<String, String> token, Map<String, String> requestData) throws Exception;
}
