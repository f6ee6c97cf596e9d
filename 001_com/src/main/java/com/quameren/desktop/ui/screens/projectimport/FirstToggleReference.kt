package com.quameren.desktop.ui.screens.projectimport

/**
 * Adapter usable wherever a (Boolean) -> Unit is expected; forwards each value to
 * setIncludeInputFiles.
 */
internal class FirstToggleReference(private val receiver: ExportHandler) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean): Unit = receiver.setIncludeInputFiles(value)
}
