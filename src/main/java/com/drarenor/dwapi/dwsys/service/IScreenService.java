/*
 * Declares the contract for screen operations: reading, creating, updating and deleting screens,
 * default screen settings, role-screen relations and user preset values, with every argument and
 * result typed as Object and any Exception allowed to propagate.
 */
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.DWService;

/**
 * Extends DWService; only getList and getPreSet take no input.
 */
public interface IScreenService extends DWService {

    /**
     * 取得畫面代碼
     */
    Object get(Object data) throws Exception;

    /**
     * 取得角色可關聯應用系統清單
     */
    Object getList() throws Exception;

    /**
     * 取得預設畫面代碼
     */
    Object getDefault(Object data) throws Exception;

    /**
     * 新增使用者畫面
     */
    Object post(Object data) throws Exception;

    /**
     * 異動預設畫面設定
     */
    Object putDefault(Object data) throws Exception;

    /**
     * 異動畫面
     */
    Object put(Object data) throws Exception;

    /**
     * 刪除畫面
     */
    Object delete(Object data) throws Exception;

    /**
     * 查詢租戶角色與畫面關聯表
     */
    Object getRelation(Object data) throws Exception;

    /**
     * 新增使用者預設值
     */
    Object postPreSet(Object data) throws Exception;

    /**
     * 更新使用者預設值
     */
    Object putPreSet(Object data) throws Exception;

    /**
     * 查詢角色、組織過濾條件預設值
     */
    Object getPreSet() throws Exception;
}
