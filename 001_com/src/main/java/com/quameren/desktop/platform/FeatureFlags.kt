/*
 * Process-wide switches; @Volatile makes a write on one thread visible to readers on others.
 */
package com.quameren.desktop.platform

object FeatureFlags {
    @Volatile
    var isAnalyticsEnabled: Boolean = true

    @Volatile
    var isUpdateAvailable: Boolean = false

    @Volatile
    var isShutdownRequested: Boolean = false
}
