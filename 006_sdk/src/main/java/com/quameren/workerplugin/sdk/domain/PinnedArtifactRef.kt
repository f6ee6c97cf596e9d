package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/** Names one saved (pinned) output artifact: the run, worker and output port it came from. */
@Serializable
data class PinnedArtifactRef(
    val runId: String,
    val workerId: String,
    val outputPortId: String,
    val artifactManifestId: String,
)
