/*
 * Adapts the view model's resetState into a no-argument callback.
 */
package com.quameren.desktop.ui.screens.projectimport

class ImportActionRef(private val receiver: ProjectImportViewModel) : () -> Unit {
    override fun invoke() = receiver.resetState()
}
