/*
 * Describes a method by its HTTP verb as its name, and records no parameters, files or mock flag
 * from the DWMethod.
 */
package com.drarenor.app.requesthelper.service.pojo;

import com.drarenor.app.container.DWMethod;

import java.io.Serializable;

public class StandardRestfulMethodInfo extends MethodInfo implements Serializable{

    public StandardRestfulMethodInfo(DWMethod dwMethod, String httpMethod) {
        super(httpMethod, dwMethod.allowAnonymous());
    }
}
