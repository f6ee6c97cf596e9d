/*
 * Callable wrapper passing a Boolean straight to the view model's setSelectAll.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class SetSelectAllRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke(value: Boolean) {
        viewModel.setSelectAll(value)
    }
}
