/*
 * Callable wrapper passing a Boolean straight to the view model's setExportable.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class SetExportableRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke(value: Boolean) {
        viewModel.setExportable(value)
    }
}
