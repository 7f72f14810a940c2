package com.drarenor.app.container;

import java.util.HashMap;

/**
 * Parameters of an in-process call, by the implementation's parameter names.
 */
public class DWDefaultParameters extends HashMap<String, Object> {
}
