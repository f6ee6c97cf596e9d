/*
 * A serializable checkpoint entry record; when decoded input omits existed or secretStripped, they
 * default to true and false.
 */
package com.quameren.desktop.agentcontrol

import kotlinx.serialization.Serializable

@Serializable
data class IpekAgentCheckpointEntry(
    val kind: String,
    val targetId: String,
    val targetName: String,
    val revision: String,
    val snapshotPath: String,
    val existed: Boolean = true,
    val secretStripped: Boolean = false,
)
