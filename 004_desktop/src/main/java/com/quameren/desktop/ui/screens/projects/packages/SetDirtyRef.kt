/*
 * Callable wrapper passing a Boolean straight to the view model's setDirty.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class SetDirtyRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke(value: Boolean) {
        viewModel.setDirty(value)
    }
}
