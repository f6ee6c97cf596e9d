/*
 * Four plugin status values, with ordinals in declared order from DRAFT to INSTALLED.
 */
package com.quameren.desktop.ui.screens.workerdesigner

enum class PluginStatus {
    DRAFT,
    HAS_CODE,
    BUILT,
    INSTALLED,
}
