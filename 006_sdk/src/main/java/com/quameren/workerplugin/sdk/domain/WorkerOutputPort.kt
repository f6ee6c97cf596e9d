/*
 * Serializable description of one worker output port; by default it is required, its path is empty
 * and producedFormats holds only ArtifactFormat.any().
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkerOutputPort(
    val id: String,
    val label: String,
    val description: String? = null,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val producedFormats: List<ArtifactFormat> = listOf(ArtifactFormat.any()),
    val required: Boolean = true,
    val path: String = "",
)
