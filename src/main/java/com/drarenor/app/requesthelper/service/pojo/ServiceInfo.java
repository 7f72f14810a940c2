/*
 * Holds a named service and the MethodInfo entries under it, as the level below ModuleInfo.
 * Methods added through addMethodInfo get their signature and display name computed before they
 * are stored.
 */
package com.drarenor.app.requesthelper.service.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceInfo implements Serializable{

    /**
     * 服务名称
     */
    private String name;

    /**
     * 方法资讯清单
     */
    private List<MethodInfo> methodList;

    public ServiceInfo() {
        super();
        this.methodList = new ArrayList<>();
    }
    
    /**
     * 依据给定参数初始化 ServiceInfo
     * 
     * @param name 服务名称
     */
    public ServiceInfo(String name) {
        super();

        // ====================================
        // 检查参数
        // ====================================
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is null or empty!");
        }

        this.methodList = new ArrayList<>();
        this.name = name;
    }

    /**
     * 取得服务名称
     * 
     * @return 服务名称
     */
    public String getName(){
        return this.name;
    }

    /**
     * 取得方法资讯清单
     * 
     * @return 方法资讯清单
     */
    public List<MethodInfo> getMethodList(){
        // The live list is returned, so methods added through it skip refreshInfo and keep a null
        // signature and display name.
        return this.methodList;
    }

    /**
     * 新增方法资讯
     * 
     * @param methodInfo 方法资讯
     */
    public void addMethodInfo(MethodInfo methodInfo) {

        // ====================================
        // 检查参数
        // ====================================
        if (methodInfo == null) {
            throw new IllegalArgumentException("methodInfo is null!");
        }

        // The display text is built from the parameters present now: name get with parameters id
        // and file, not anonymous, gives get(id, file)$. Parameters added after this call are not
        // reflected until refreshInfo runs again.
        methodInfo.refreshInfo();
        this.methodList.add(methodInfo);
    }
}
