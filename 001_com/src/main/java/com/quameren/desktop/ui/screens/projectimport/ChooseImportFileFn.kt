package com.quameren.desktop.ui.screens.projectimport

import java.io.File

/**
 * Wraps pickProjectFile so it can be passed as a () -> File? value.
 */
object ChooseImportFileFn : () -> File? {
    override fun invoke(): File? = pickProjectFile()
}
