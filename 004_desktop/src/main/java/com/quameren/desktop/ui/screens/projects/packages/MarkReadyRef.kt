/*
 * Callable wrapper that marks the view model ready when invoked with no arguments.
 */
package com.quameren.desktop.ui.screens.projects.packages

private class MarkReadyRef(
    private val viewModel: ProjectViewModel,
) {

    operator fun invoke() {
        viewModel.markReady()
    }
}
