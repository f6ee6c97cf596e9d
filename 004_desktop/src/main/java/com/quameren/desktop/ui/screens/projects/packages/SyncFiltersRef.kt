/*
 * Callable wrapper that asks the view model to sync its filters, taking no arguments.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class SyncFiltersRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke() {
        viewModel.syncFilters()
    }
}
