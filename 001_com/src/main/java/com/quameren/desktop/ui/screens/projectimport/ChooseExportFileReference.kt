/*
 * Exposes chooseExportFile as a singleton function object from a String to a nullable File.
 */
package com.quameren.desktop.ui.screens.projectimport

import java.io.File

internal object ChooseExportFileReference : (String) -> File? by ::chooseExportFile
