/*
 * Paged reads of operation logs and of error entries, both taking a pageable query info.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.service.DWService;

public interface IOperateLogService extends DWService {

    public Object get(DWPagableQueryInfo queryInfo) throws Exception;

    public Object getError(DWPagableQueryInfo queryInfo) throws Exception;
}
