/*
 * Pageable query condition for select-window data: the table name is passed to the inherited
 * pageable query info, and a select window id is added for IQueryService.queryData.
 */
package com.drarenor.dwapi.dwsys.dao;

import com.drarenor.app.dao.DWPagableQueryInfo;

/**
 * 选窗数据查询条件对象
 */

public class DWSelectWindowQueryInfo extends DWPagableQueryInfo {

    private String selectWindowId;

    public DWSelectWindowQueryInfo(String tableName) {
        super(tableName);
    }

    public String getSelectWindowId() {
        return selectWindowId;
    }

    public void setSelectWindowId(String selectWindowId) {
        this.selectWindowId = selectWindowId;
    }

}
