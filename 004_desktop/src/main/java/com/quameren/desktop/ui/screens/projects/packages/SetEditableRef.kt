/*
 * Callable wrapper passing a Boolean straight to the view model's setEditable.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class SetEditableRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke(value: Boolean) {
        viewModel.setEditable(value)
    }
}
