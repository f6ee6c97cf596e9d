package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

/**
 * Everything needed to turn a [PortableWorkflow] into an in-app [Workflow].
 *
 * [sampleRoot], [projectRoot], [viewportCenter] and [resolvePinnedRefs]
 * are optional; [preserveIdentities] defaults to false.
 */
data class WorkflowMaterializationRequest(
    val portable: PortableWorkflow,
    val current: Workflow,
    val sampleRoot: File? = null,
    val projectRoot: File? = null,
    val viewportCenter: CanvasPosition? = null,
    val resolvePinnedRefs: ((List<PinnedArtifactRef>) -> Set<PinnedArtifactRef>)? = null,
    val preserveIdentities: Boolean = false,
)
