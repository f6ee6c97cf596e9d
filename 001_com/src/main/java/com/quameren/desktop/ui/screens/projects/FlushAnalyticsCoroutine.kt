/*
 * Calls the view model's analytics flush as a suspending step.
 */
package com.quameren.desktop.ui.screens.projects

internal class FlushAnalyticsCoroutine(
    private val viewModel: ProjectListViewModel
) {
    suspend fun runSuspend() {
        viewModel.analytics.flush()
    }
}
