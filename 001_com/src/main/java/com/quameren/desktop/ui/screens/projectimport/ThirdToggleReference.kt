package com.quameren.desktop.ui.screens.projectimport

/**
 * Adapter usable wherever a (Boolean) -> Unit is expected; forwards each value to
 * setIncludeRunHistory.
 */
internal class ThirdToggleReference(private val receiver: ExportHandler) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean): Unit = receiver.setIncludeRunHistory(value)
}
