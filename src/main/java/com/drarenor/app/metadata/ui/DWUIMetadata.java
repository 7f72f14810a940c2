package com.drarenor.app.metadata.ui;

import com.drarenor.app.metadata.DWMetadata;

/**
 * A program's UI metadata: its fields with their "ui.*" attributes.
 */
public class DWUIMetadata extends DWMetadata {

    public DWUIMetadata(String programNo) {
        super(programNo);
    }
}
