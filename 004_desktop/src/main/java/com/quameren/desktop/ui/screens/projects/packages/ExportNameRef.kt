/*
 * Callable wrapper that forwards a typed export name to the view model's query setter.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class ExportNameRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke(value: String) {
        viewModel.setQuery(value)
    }
}
