package com.drarenor.app.requesthelper.service.pojo;

import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.local.mock.DWMockMethod;
import com.drarenor.app.service.DWFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MethodInfo implements Serializable {

    /**
     * 方法名称
     */
    private String name;

    /**
     * 方法名称
     */
    private String method;

    /**
     * 是否 Mock
     */
    private boolean isMock;

    /**
     * 是否匿名存取
     */
    private boolean allowAnonymous;

    /**
     * Mock 资讯
     */
    private String description = null;

    /**
     * 参数集合
     * 包含参数及档案
     */
    private transient List<String> allParameters = new ArrayList<>();

    /**
     * 参数清单
     */
    private List<String> parameters = new ArrayList<>();

    /**
     * 档案清单
     */
    private List<String> files = new ArrayList<>();

    /**
     * 方法简述
     */
    private String signature;

    /**
     * 显示名称
     */
    private String displayName;


    public MethodInfo() {
    }

    /**
     * 依据给定的 DWMethod 初始化 MethodInfo
     * 
     * @param dwMethod
     */
    public MethodInfo(DWMethod dwMethod) {

        // Delegating first means a null or empty method name throws IllegalArgumentException
        // before any parameter is read.
        this(dwMethod.getMethodName(), dwMethod.allowAnonymous());

        // ========================================
        // 取得参数资讯
        // ========================================
        Map<String, Class<?>> parameters = dwMethod.getParameterInfo();
        // Parameters and files are added in the map's iteration order, and that order becomes the
        // order in the signature.
        for (Map.Entry<String, Class<?>> item : parameters.entrySet()) {

            // get parameter name
            String parameterName = item.getKey();

            // check parameter is file
            boolean isFile = item.getValue() == DWFile.class;

            if (isFile) {
                // Every name goes into both its own list and allParameters, which is what
                // refreshInfo joins.
                this.addFile(parameterName);
            } else {
                this.addParameter(parameterName);
            }
        }

        // check method is mock method
        this.isMock = DWMockMethod.class.isInstance(dwMethod);

        // set mock description
        if (this.isMock) {
            this.description = ((DWMockMethod) dwMethod).getMockInfo();
        }
    }

    /**
     * 依据给定资讯的初始化 MethodInfo
     * 
     * @param name            方法名称
     * @param allowAnonymous  是否匿名存取
     */
    public MethodInfo(String name, boolean allowAnonymous) {

        // ====================================
        // 检查参数
        // ====================================
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is null or empty!");
        }

        this.name = name;
        this.method = name;
        this.allowAnonymous = allowAnonymous;
    }

    /**
     * 取得方法名称
     * 
     * @return 方法名称
     */
    public String getName() {
        return this.name;
    }

    /**
     * 取得方法名称
     * 
     * @return 方法名称
     */
    public String getMethod() {
        return this.method;
    }

    /**
     * 取得是否 Mock
     * 
     * @return 是否 Mock
     */
    public boolean isMock() {
        return this.isMock;
    }

    /**
     * 取得是否 Mock
     * 
     * @return 是否 Mock
     */
    public boolean isIsMock() {
        return this.isMock;
    }

    /**
     * 取得是否 Mock
     * 
     * @return 是否 Mock
     */
    public boolean getIsMock() {
        return this.isMock;
    }

    /**
     * 取得是否为匿名存取
     * 
     * @return 是否为匿名存取
     */
    public boolean getAllowAnonymous() {
        return this.allowAnonymous;
    }

    /**
     * 取得是否为匿名存取
     * 
     * @return 是否为匿名存取
     */
    public boolean isAllowAnonymous() {
        return this.allowAnonymous;
    }

    /**
     * 取得 Mock 资讯
     * 
     * @return Mock 资讯
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * 取得参数清单
     * 
     * @return 参数清单
     */
    public List<String> getParameters() {
        return this.parameters;
    }

    /**
     * 取得档案清单
     * 
     * @return 档案清单
     */
    public List<String> getFiles() {
        return this.files;
    }

    /**
     * 取得方法简述
     * 
     * @return 方法简述
     */
    public String getSignature() {
        return this.signature;
    }

    /**
     * 取得显示名称
     * 
     * @return 显示名称
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * 新增参数
     * 
     * @param name 参数名称
     */
    public void addParameter(String name) {
        this.parameters.add(name);
        this.allParameters.add(name);
    }

    /**
     * 新增档案
     * 
     * @param name 档案名称
     */
    public void addFile(String name) {
        this.files.add(name);
        this.allParameters.add(name);
    }

    /**
     * 更新相关显示资讯
     */
    protected void refreshInfo() {

        // ====================================
        // 设置方法简述
        // ====================================
        StringBuilder info = new StringBuilder();
        info.append("(").append(StringUtils.join(this.allParameters, ", ")).append(")");
        // A "$" suffix marks a method that needs authentication. For example, parameter a and file
        // f on a non-anonymous method give "(a, f)$".
        String token = this.allowAnonymous ? "" : "$";
        this.signature = info.toString() + token;

        // ====================================
        // 设置显示名称
        // ====================================
        this.displayName = this.name + this.signature;

        // =========================================
        // 设置 Mock 标记
        // =========================================
        if(this.isMock){
            // Continuing the example, a mock method named query is shown as "query(a, f)$[M]".
            this.displayName = this.displayName + "[M]";
        }
    }

}
