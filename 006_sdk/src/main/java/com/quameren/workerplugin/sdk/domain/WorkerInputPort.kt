/*
 * Describes one serializable worker input slot: its artifact kind and cardinality, the accepted
 * formats and source kinds, and whether it must be filled.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkerInputPort(
    val id: String,
    val label: String,
    val description: String? = null,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val acceptedFormats: List<ArtifactFormat> = listOf(ArtifactFormat.any()),
    val required: Boolean = true,
    val requiredWhen: InputRequirementCondition? = null,
    val allowedSources: Set<InputSourceKind> = setOf(
        InputSourceKind.USER_FILE,
        InputSourceKind.USER_FOLDER,
        InputSourceKind.WORKER_OUTPUT,
        InputSourceKind.PINNED_ARTIFACT,
    ),
) {
    /**
     * A set requiredWhen overrides required entirely, so required = true with a non-matching
     * condition yields false.
     */
    fun isRequired(parameters: Map<String, Any>): Boolean {
        return requiredWhen?.matches(parameters) ?: required
    }
}
