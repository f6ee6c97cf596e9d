/*
 * Nine plain tutorial screen constants with no attached state.
 */
package com.quameren.desktop.ui.tutorial;

public enum Screen {
    PROJECT_DOCUMENT,
    RECORDINGS,
    WORKFLOW_CANVAS,
    WORKFLOW_WORKERS,
    WORKFLOW_LOGS,
    LIBRARY_MY_WORKERS,
    LIBRARY_MARKETPLACE,
    BUILDER,
    SETTINGS,
}
