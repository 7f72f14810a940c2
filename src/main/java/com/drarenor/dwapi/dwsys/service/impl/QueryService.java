/*
 * Serves stored query definitions from the dw_query_info table. It lists them, writes changes
 * handed in as data sets, and runs one stored SQL statement with columns the caller chooses and
 * with paging. Every call goes through the injected DAO and wraps its output with
 * DWServiceResultBuilder, adding a message text looked up by key from the MessageSource. queryData
 * first reads the stored statement by id, then puts validated field names into its [Fields]
 * placeholder before the paged select.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.dwapi.dwsys.dao.DWSelectWindowQueryInfo;
import com.drarenor.dwapi.dwsys.service.IQueryService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

public class QueryService implements IQueryService {

    @Autowired(required = false)
    @Qualifier(value = "dw-dao")
    private DWDao dao;
    @Autowired
    private MessageSource messageSource;

    @Override
    public Object getQueryList(DWQueryInfo queryInfo) throws Exception {

        DWDataSet dataset = dao.select(queryInfo, "SELECT query_id,query_type,sql_statement,publish,owner FROM dw_query_info");
        String message = messageSource.getMessage("inf001", null, null);
        return DWServiceResultBuilder.build(true, message, dataset);
    }

    @Override
    public Object getQuery(DWQueryInfo queryInfo) throws Exception {

        return null;
    }

    /**
     * Add, update and delete all pass the data set to dao.execute unchanged, so what is written
     * depends on the data set's contents, not on which method is called.
     */
    @Override
    public Object addQuery(DWDataSet dataSet) throws Exception {

        Object result = dao.execute(dataSet);
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
    }

    @Override
    public Object updateQuery(DWDataSet dataSet) throws Exception {

        Object result = dao.execute(dataSet);
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
    }

    @Override
    public Object deleteQuery(DWDataSet dataSet) throws Exception {

        Object result = dao.execute(dataSet);
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
    }

    /**
     * 查询结果分页返回
     *
     * @param openWindowQueryInfo 开窗查询信息
     * @return 分页查询结果
     */
    public Object queryData(DWSelectWindowQueryInfo openWindowQueryInfo) throws Exception {

        String sql = "";
        String querySql = "SELECT query_id,query_type,sql_statement,publish,owner FROM dw_query_info WHERE 1=1 AND query_id=? ";
        // The id is bound as a parameter. If no row matches, sql stays empty, so the replace below
        // has nothing to act on.
        List<Map<String, Object>> result = dao.select(querySql, new Object[]{openWindowQueryInfo.getSelectWindowId()});
        if (null != result && result.size() > 0) {
            Map<String, Object> resultMap = result.get(0);
            sql = resultMap.get("sql_statement").toString();
        }
        StringBuilder builder = new StringBuilder();
        // Names are checked because they are pasted into the SQL text rather than bound. One bad
        // name aborts the whole call.
        for (String field : openWindowQueryInfo.getSelectFields()) {
            if (!isFieldName(field)) {
                throw new DWArgumentException("selectFields", "invalid field name: " + field);
            }
            builder.append(field).append(",");
        }
        // Fields a and b build "a,b,", and removing the last comma gives "a,b", so "SELECT
        // [Fields] FROM t" becomes "SELECT a,b FROM t ". At least one field is required: on an
        // empty builder lastIndexOf returns -1 and deleteCharAt throws.
        String querySQL = sql.replace("[Fields]", builder.deleteCharAt(builder.lastIndexOf(",")).toString()) + " ";
        DWPaginationQueryResult queryResult = dao.selectWithPage(openWindowQueryInfo, querySQL);

        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), queryResult);
    }

    /**
     * Accepts only non-empty names made of letters and digits, as Character judges them (so
     * non-ASCII letters too), plus underscores and dots. For example t.col_1 passes, while "a b"
     * or "a,b" fail at the first such character.
     */
    private static boolean isFieldName(String field) {
        if (field == null || field.isEmpty()) {
            return false;
        }
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return false;
            }
        }
        return true;
    }
}
