/*
 * Callable wrapper passing a Boolean straight to the view model's setLocked.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class SetLockedRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke(value: Boolean) {
        viewModel.setLocked(value)
    }
}
