/*
 * Adapts the view model's setLocation into a (String) -> Unit callback.
 */
package com.quameren.desktop.ui.screens.projectimport

class ForwardFirstStringRef(private val receiver: ProjectImportViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.setLocation(value)
}
