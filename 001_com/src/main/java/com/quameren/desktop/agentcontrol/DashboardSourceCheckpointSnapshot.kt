package com.quameren.desktop.agentcontrol

import com.quameren.desktop.dashboard.DashboardAuthoringDeclaration
import kotlinx.serialization.Serializable

/**
 * Private, so only this file uses it; the declaration is stored alongside its source text.
 */
@Serializable
private data class DashboardSourceCheckpointSnapshot(
    val source: String,
    val declaration: DashboardAuthoringDeclaration,
)
