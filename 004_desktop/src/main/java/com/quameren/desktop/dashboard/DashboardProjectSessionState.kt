/*
 * Immutable snapshot of one project's dashboard session; every field defaults to null or false,
 * giving an empty starting state.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.RenderMetadata

data class DashboardProjectSessionState(
    val server: DashboardServerSession? = null,
    val metadata: RenderMetadata? = null,
    val renderSource: FreshnessSource? = null,
    val runCompletedSinceRender: Boolean = false,
    val error: String? = null,
)
