package com.quameren.desktop.ui.screens.projectimport

/**
 * Adapter usable wherever a (String) -> Unit is expected; each value goes to setDisplayName
 * unchanged.
 */
internal class TextChangedReference(private val receiver: ExportHandler) : (String) -> Unit {
    override operator fun invoke(value: String): Unit = receiver.setDisplayName(value)
}
