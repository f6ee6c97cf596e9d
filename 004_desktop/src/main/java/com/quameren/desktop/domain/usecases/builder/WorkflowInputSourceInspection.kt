package com.quameren.desktop.domain.usecases.builder

import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

/** Inspection facts for one input source. */
public data class WorkflowInputSourceInspection(
    val attachment: PortLinkKind,
    val type: ArtifactSourceKind,
    val status: SourceAvailability,
    val sourceWorkerId: String? = null,
    val sourceWorkerName: String? = null,
    val outputPortId: String? = null,
    val path: String? = null,
    val pinnedArtifactRef: PinnedArtifactRef? = null,
    val detail: String,
)
