/*
 * Callable wrapper passing a Boolean straight to the view model's setHidden.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class SetHiddenRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke(value: Boolean) {
        viewModel.setHidden(value)
    }
}
