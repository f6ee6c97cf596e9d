/*
 * Callable wrapper passing a Boolean straight to the view model's setReadOnly.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class SetReadOnlyRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke(value: Boolean) {
        viewModel.setReadOnly(value)
    }
}
