/*
 * Enumerates four tabs: plugin code, build script, UI preview and test.
 */
package com.quameren.desktop.ui.screens.workerdesigner

enum class CodeTab {
    PLUGIN_CODE,
    BUILD_GRADLE,
    UI_PREVIEW,
    TEST
}
