/*
 * Reads the theme and posts theme data as a list of string maps.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

public interface IThemeService extends DWService {

    public Object get() throws Exception;

    public Object post(List<Map<String, String>> data) throws Exception;
}
