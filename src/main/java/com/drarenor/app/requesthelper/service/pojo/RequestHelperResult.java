/*
 * Pairs a payload of type T with a map of extra info; this class offers only setters for them.
 */
package com.drarenor.app.requesthelper.service.pojo;

import java.util.HashMap;
import java.util.Map;

public class RequestHelperResult<T> {

    /**
     * 讯息
     */
    private Map<String, Object> infos = new HashMap<String, Object>();

    /**
     * 资料
     */
    private T data;

    /**
     * 设定讯息
     * 
     * @param serverInfos 讯息
     */
    public void setInfo(Map<String, Object> serverInfos) {

        // 清空讯息
        this.infos.clear();

        // 设置讯息
        if(serverInfos != null){
            // Entries are copied into the owned map, so later changes to the caller's map do not
            // show here, and null leaves the map empty.
            this.infos.putAll(serverInfos);
        }
    }

    /**
     * 设定资料
     * 
     * @param data 资料
     */
    public void setData(T data) {
        this.data = data;
    }

}
