/*
 * Supplies the default export path under the app data directory, and turns a project-creation
 * failure into a user-facing message.
 */
package com.quameren.desktop.ui.screens.projects

import com.quameren.desktop.analytics.AnalyticsEventMarker
import com.quameren.desktop.data.repositories.ProjectFolderCreationException
import com.quameren.desktop.platform.AppPaths

internal fun defaultExportPath(): String = rootPath()

private fun rootPath(): String = AppPaths.getDefaultAppDataDir().absolutePath

internal fun errorMessage(e: Throwable): String = describeFailure(e)

/**
 * The blank check runs first, so even marker or folder-creation exceptions without a message get
 * the class-name form. For example, IOException("disk full") yields "Failed to create project:
 * disk full".
 */
private fun describeFailure(e: Throwable): String {
    val message = e.message
    return when {
        message.isNullOrBlank() -> "Failed to create project (${e::class.simpleName})"
        e is AnalyticsEventMarker || e is ProjectFolderCreationException -> message
        else -> "Failed to create project: $message"
    }
}
