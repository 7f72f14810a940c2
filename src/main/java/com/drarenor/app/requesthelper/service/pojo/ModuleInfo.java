/*
 * Holds a named module, a type string that defaults to "0", and the ServiceInfo entries under it,
 * forming the top of a module, service and method tree. Callers build it with a constructor and
 * then append services through addServiceInfo. getServiceList returns the live list, so changes
 * made through it affect the module itself.
 */
package com.drarenor.app.requesthelper.service.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModuleInfo implements Serializable {

    /**
     * 模块名称
     */
    private String name;

    /**
     * 模块类型
     */
    private String type = "0";

    /**
     * 服务资讯清单
     */
    private List<ServiceInfo> serviceList;


    public ModuleInfo() {
        super();
        this.serviceList = new ArrayList<>();
    }

    /**
     * Unlike the two-argument constructor, this one skips the name check, so a null or empty name
     * is accepted here.
     */
    public ModuleInfo(String name) {
        this.serviceList = new ArrayList<>();
        this.name = name;
    }

    /**
     * 依据给定参数初始化 ModuleInfo
     *
     * @param type 模块类型
     * @param name 模块名称
     */
    public ModuleInfo(String type, String name) {
        super();

        // ====================================
        // 检查参数
        // ====================================
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is null or empty!");
        }

        this.serviceList = new ArrayList<>();
        this.name = name;
        // Only null keeps the default "0"; an empty string still replaces it.
        if (type != null) {
            this.type = type;
        }
    }

    /**
     * 取得模块名称
     *
     * @return 模块名称
     */
    public String getName() {
        return this.name;
    }

    /**
     * 取得服务资讯清单
     *
     * @return 服务资讯清单
     */
    public List<ServiceInfo> getServiceList() {
        return this.serviceList;
    }

    /**
     * 新增服务资讯
     *
     * @param serviceInfo 服务资讯
     */
    public void addServiceInfo(ServiceInfo serviceInfo) {

        // ====================================
        // 检查参数
        // ====================================
        if (serviceInfo == null) {
            throw new IllegalArgumentException("serviceInfo is null!");
        }

        this.serviceList.add(serviceInfo);
    }

}
