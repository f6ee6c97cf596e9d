/*
 * Fourteen plain tour target constants; each carries only its name and ordinal, so reordering them
 * changes their ordinal values.
 */
package com.quameren.desktop.ui.tutorial;

public enum TourTarget {
    WORKFLOW_NAME,
    WORKFLOW_CANVAS_TAB,
    WORKFLOW_WORKERS_TAB,
    RUN_WORKFLOW,
    ADD_WORKER,
    FILES_PANEL,
    LOGS_TAB,
    LIBRARY_MARKETPLACE,
    LIBRARY_MY_WORKERS,
    SETTINGS_AGENT_SETUP,
    AI_CONNECTION_PILL,
    BUILDER_NEW_SOURCE,
    BUILDER_CODE_PREVIEW,
    BUILDER_BUILD_BUTTON,
    ;
}
