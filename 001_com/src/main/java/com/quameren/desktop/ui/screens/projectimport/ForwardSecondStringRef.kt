/*
 * Adapts the view model's setName into a (String) -> Unit callback.
 */
package com.quameren.desktop.ui.screens.projectimport

class ForwardSecondStringRef(private val receiver: ProjectImportViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.setName(value)
}
