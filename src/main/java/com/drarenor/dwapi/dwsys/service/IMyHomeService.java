/*
 * My Home entries are posted and deleted as a DWDataSet. get takes one Object argument.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.service.DWService;

public interface IMyHomeService extends DWService {

    public Object post(DWDataSet myHomeData) throws Exception;

    public Object delete(DWDataSet myHomeData) throws Exception;

    public Object get(Object emptyInputData) throws Exception;
}
