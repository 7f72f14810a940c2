/*
 * Custom column maintenance keyed by table name, with an optional field name. Each get and delete
 * has one overload for a single field and one for the whole table. Default column settings are
 * written and removed through their own pair of methods.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public interface ICustomColumnService extends DWService {

    /**
     * Spring's default rollback rules apply to these transactional methods: unchecked exceptions
     * roll back, while checked exceptions declared by throws Exception commit unless the
     * implementation sets other rules.
     */
    @Transactional
    public Object post(Map<String, Object> inputData) throws Exception;

    public Object get(String tableName, String fieldName) throws Exception;

    public Object get(String tableName) throws Exception;

    @Transactional
    public Object delete(String tableName, String fieldName) throws Exception;

    @Transactional
    public Object delete(String tableName) throws Exception;

    @Transactional
    public Object postDefault(Map<String, Object> inputData) throws Exception;

    @Transactional
    public Object deleteDefault(String tableName) throws Exception;
}
