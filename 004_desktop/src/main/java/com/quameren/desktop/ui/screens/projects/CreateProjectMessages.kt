package com.quameren.desktop.ui.screens.projects

import com.quameren.desktop.analytics.Reportable
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.data.workflow.FolderCreationException

/**
 * Defaults to the absolute path of the app base directory.
 */
internal fun defaultExportPath(): String = AppPaths.baseDirectory().absolutePath

/** User-facing message for a failed project creation; app exceptions show their own message. */
internal fun Throwable.errorMessage(): String =
    when {
        // A null or blank message falls back to the class name, e.g. "Failed to create project
        // (IOException)".
        message.isNullOrBlank() -> "Failed to create project (${this::class.simpleName})"
        // The message is non-blank here.
        this is Reportable || this is FolderCreationException -> message.orEmpty()
        else -> "Failed to create project: $message"
    }
