/*
 * Document number generation. Each getId overload has a getIdList twin that takes the same
 * arguments plus a trailing count. The overloads differ in whether a code is given and in how much
 * of the date they take.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;
import com.drarenor.dwapi.dwsys.model.DocumentIdInfoParam;

import java.util.List;
import java.util.Map;

public interface IDocumentIdService extends DWService {

    /**
     * Fullest form, taking code, full date, point, prefix and separator; the overloads below drop
     * point, month and day, or the whole date.
     */
    public String getId(String code, int yyyy, int MM, int dd, int point, String prefix, String separator)
            throws Exception;

    public String getId(String code, int yyyy, String prefix, String separator)
            throws Exception;

    public String getId(String code, int yyyy, int MM, int dd, String prefix, String separator)
            throws Exception;

    /**
     * Takes no date parts at all, only code, prefix and separator.
     */
    public String getId(String code, String prefix, String separator) throws Exception;

    /**
     * The overloads from here to the first getIdList mirror the code-based forms but take no code.
     */
    public String getId(int yyyy, int MM, int dd, int point, String prefix, String separator) throws Exception;

    public String getId(int yyyy, String prefix, String separator) throws Exception;

    public String getId(int yyyy, int MM, int dd, String prefix, String separator) throws Exception;

    /**
     * count is the number of ids requested in one call. Each getIdList overload matches the getId
     * with the same leading arguments.
     */
    public List<String> getIdList(String code, int yyyy, int MM, int dd, int point, String prefix, String separator,
            int count) throws Exception;

    public List<String> getIdList(String code, int yyyy, String prefix, String separator,
            int count) throws Exception;

    public List<String> getIdList(String code, int yyyy, int MM, int dd, String prefix, String separator,
            int count) throws Exception;

    public List<String> getIdList(String code, String prefix, String separator, int count) throws Exception;

    public List<String> getIdList(int yyyy, int MM, int dd, int point, String prefix, String separator, int count)
            throws Exception;

    public List<String> getIdList(int yyyy, String prefix, String separator, int count) throws Exception;

    public List<String> getIdList(int yyyy, int MM, int dd, String prefix, String separator, int count) throws Exception;

    /**
     * The only getId that takes no separator; getIdList(code, prefix, count) pairs with it.
     */
    public String getId(String code, String prefix) throws Exception;

    public List<String> getIdList(String code, String prefix, int count) throws Exception;

    /**
     * Takes DocumentIdInfoParam entries and returns one map per result row.
     */
    public List<Map<String, Object>> deleteIdList(List<DocumentIdInfoParam> documentIdInfoParamList) throws Exception;
}
