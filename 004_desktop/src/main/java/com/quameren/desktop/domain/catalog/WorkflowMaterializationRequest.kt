/*
 * Bundles a portable workflow with the current Workflow, plus optional sample and project roots, a
 * viewport center and a pinned-ref resolver. Only the two workflows are required, and every other
 * field defaults to null.
 */
package com.quameren.desktop.domain.catalog

import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

data class WorkflowMaterializationRequest(
    val portable: PortableWorkflow,
    val current: Workflow,
    val sampleRoot: File? = null,
    val projectRoot: File? = null,
    val viewportCenter: CanvasPosition? = null,
    val resolvePinnedRefs: ((List<PinnedArtifactRef>) -> Set<PinnedArtifactRef>)? = null,
)
