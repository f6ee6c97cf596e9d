/*
 * Four plain library tab constants, with no labels or other state.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas;

public enum LibraryTab {
    MY_TEMPLATES,
    MY_WORKERS,
    FLOW_CONTROLS,
    MARKETPLACE,
}
