package com.quameren.desktop.data.workflow

import com.quameren.desktop.analytics.Reportable
import java.io.File

/**
 * A folder with the project's name already exists at the destination. The message
 * names the folder and its parent and asks for a different name or location.
 */
class ProjectFolderExistsException(
    file: File,
) : IllegalStateException(
        "A folder named \"${file.name}\" already exists in \"${file.parent}\". " +
            "Choose a different name or location.",
    ),
    Reportable
