package com.drarenor.app.container.local.mock;

import com.drarenor.app.container.DWMethod;

import java.lang.reflect.Method;

/**
 * A method answered by a mock instead of its service; it tells what the mock answers.
 */
public class DWMockMethod extends DWMethod {

    private final String mockInfo;

    public DWMockMethod(Method method, Method implementationMethod, String mockInfo) {
        super(method, implementationMethod);
        this.mockInfo = mockInfo;
    }

    public String getMockInfo() {
        return mockInfo;
    }
}
