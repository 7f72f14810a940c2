/*
 * Menu maintenance and lookup. Create, update, delete and drag reordering each take a DWDataSet.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWService;

import java.util.List;

public interface IMenuService extends DWService {

    public Object post(DWDataSet menuData) throws Exception;

    public Object put(DWDataSet menuData) throws Exception;

    public Object delete(DWDataSet menuData) throws Exception;

    /**
     * Menus are fetched for a list of languages.
     */
    public Object get(List<String> languages) throws Exception;

    public Object putDrag(DWDataSet menuData) throws Exception;

    /**
     * Parameters arrive as an untyped list.
     */
    public Object getTree(List<Object> params) throws Exception;

    public Object getAuthority() throws Exception;

    /**
     * getAuthority() is the non-deprecated form without terminalModule.
     */
    @Deprecated
    public Object getAuthority(String terminalModule) throws Exception;

    /**
     * Looks up the language setting for one user id.
     */
    public Object getLanguage(String userId) throws Exception;
}
