/*
 * Lets callers pick an export file through an object, passing the default path straight through.
 */
package com.quameren.desktop.ui.screens.projects.packages

import java.io.File

/** Reference to [chooseExportFile]. */
private class ChooseExportFileRef {

    fun toExportFile(defaultPath: String): File? = chooseExportFile(defaultPath)
}
