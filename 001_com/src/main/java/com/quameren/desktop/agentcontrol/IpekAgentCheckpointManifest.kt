/*
 * Serializable record of one agent checkpoint: the project it covers, the actor and tool that
 * caused it, a summary, and its entries. It also stores the restore and secret policies as text,
 * plus pinned and knownGood flags, so each manifest carries its own rules.
 */
package com.quameren.desktop.agentcontrol

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so stored data without them still loads
 * with those values.
 */
@Serializable
internal data class IpekAgentCheckpointManifest(
    val checkpointId: String,
    val createdAt: Long,
    val projectId: String,
    val projectName: String,
    val actorSurface: String,
    val actorThreadId: String? = null,
    val actorClientName: String? = null,
    val reasonToolName: String,
    val summary: String,
    val entries: List<IpekAgentCheckpointEntry>,
    val secretPolicy: String =
        "Workflow snapshots omit credential values; restore preserves matching current secrets by worker ID and parameter name. Worker-source and dashboard-source snapshots remain local, reject credential literals, and exclude binaries, caches, build outputs, and chat history. Worker-fixture snapshots remain local and may contain the fixture's copied user data.",
    val projectDataPolicy: String = PROJECT_DATA_POLICY,
    val pinned: Boolean = false,
    /**
     * Defaults to `true`, also when the field is missing from serialized data.
     */
    val knownGood: Boolean = true,
) {
    companion object {
        /**
         * Also the default for projectDataPolicy, so manifests and any referencing code share this
         * exact text.
         */
        const val PROJECT_DATA_POLICY =
            "Project DB was not rolled back. Agent checkpoints exclude datastore.db; " +
                "use a Project DB backup or recovery snapshot to restore rows or schema."
    }
}
