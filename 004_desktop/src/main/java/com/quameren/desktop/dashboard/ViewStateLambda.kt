package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ViewState

import kotlinx.coroutines.CoroutineScope

internal class ViewStateLambda(
    private val runner: DashboardRouteDependencies,
    private val state: ViewState?,
) {
    /**
     * Renders the held state through runner; the state may be null.
     */
    suspend fun runOnScope(scope: CoroutineScope): DashboardRenderOutput = runner.render(state)
}
