package com.drarenor.app.metadata.ui;

/**
 * Names of the attributes of a UI metadata field.
 */
public final class DWUIAttributes {

    public static final String UI_LENGTH = "ui.length";

    public static final String UI_NULLABLE = "ui.nullable";

    public static final String UI_FORMAT = "ui.format";

    public static final String UI_ENUM = "ui.enum";

    public static final String UI_RESOURCE = "ui.resource";

    private DWUIAttributes() {
    }
}
