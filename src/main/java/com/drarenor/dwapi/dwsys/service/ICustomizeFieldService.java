/*
 * CRUD over customized fields, plus deleteMetadataCache. Every method takes and returns a plain
 * Object, so the shape of the input is fixed only by the implementation.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

public interface ICustomizeFieldService extends DWService {

    public Object get(Object inputData) throws Exception;

    public Object post(Object inputData) throws Exception;

    public Object put(Object inputData) throws Exception;

    public Object delete(Object inputData) throws Exception;
    public Object deleteMetadataCache(Object inputData) throws Exception;
}
