package com.quameren.desktop.data.workflow

import com.quameren.desktop.analytics.Reportable
import java.io.File

/**
 * Creating a project folder in the given location was not allowed. The message
 * names the location and suggests a folder inside the user folder.
 */
class FolderPermissionException(
    file: File,
    cause: Throwable?,
) : IllegalStateException(
        ProjectLocation.notAllowedMessage(file),
        cause,
    ), Reportable
