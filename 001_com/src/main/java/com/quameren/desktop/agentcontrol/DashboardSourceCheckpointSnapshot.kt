package com.quameren.desktop.agentcontrol

import com.quameren.desktop.dashboard.DashboardAuthoringDeclaration
import kotlinx.serialization.Serializable

/**
 * A dashboard-source checkpoint entry: the declaration is stored alongside its source text.
 */
@Serializable
internal data class DashboardSourceCheckpointSnapshot(
    val source: String,
    val declaration: DashboardAuthoringDeclaration,
)
