package com.quameren.desktop.data.workflow

import java.io.File
import java.io.IOException

/**
 * A project folder could not be created. The message names the folder and the
 * reason taken from [cause], which is kept as the exception's cause.
 */
class FolderCreationException(
    file: File,
    cause: IOException,
) : IllegalStateException(
        "Couldn't create the folder \"${file.absolutePath}\" (${ProjectLocation.describe(cause)}). " +
            "Choose a different location and try again.",
        cause,
    )
