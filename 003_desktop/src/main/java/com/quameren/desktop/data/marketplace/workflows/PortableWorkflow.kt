/*
 * Holds a whole workflow as one serializable value (workers, their data and control links, inputs,
 * canvas layout, run start and credentials) so it can be written out and read back.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding data that omits a field yields an empty list, empty
 * string, null or WorkflowStart instead of failing.
 */
@Serializable
data class PortableWorkflow(
    val workflowFormatVersion: Int = CURRENT_WORKFLOW_FORMAT_VERSION,
    val name: String = "",
    val description: String = "",
    val workers: List<PortableWorkflowWorker> = emptyList(),
    val connections: List<PortableWorkflowConnection> = emptyList(),
    val inputBindings: List<PortableWorkflowInputBinding> = emptyList(),
    val canvasItems: List<PortableCanvasItem> = emptyList(),
    val canvas: PortableCanvas = PortableCanvas(),
    val runStart: PortableRunStart = PortableRunStart.WorkflowStart,
    val primaryOutput: PortablePrimaryOutput? = null,
    val requiredCredentials: List<PortableRequiredCredential> = emptyList(),
    val minAppVersion: String? = null,
    val controls: List<PortableWorkflowControl> = emptyList(),
    val controlConnections: List<PortableControlConnection> = emptyList(),
    val exclusiveInputGroups: List<PortableExclusiveInputGroup> = emptyList(),
    val pinnedArtifacts: List<PortablePinnedArtifact> = emptyList()
) {
    companion object {
        /**
         * Instances built in code and data that omits the field both get this version.
         */
        const val CURRENT_WORKFLOW_FORMAT_VERSION = 1
    }
}
