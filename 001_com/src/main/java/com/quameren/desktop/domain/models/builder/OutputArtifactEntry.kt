/*
 * Holds one output artifact of a run as a serializable record, with an id, paths and kind, plus
 * optional format, size, modification time and item identifiers.
 */
package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import kotlinx.serialization.Serializable

/**
 * Every optional field defaults to null, so serialized input that leaves one out still decodes.
 */
@Serializable
data class OutputArtifactEntry(
    val id: String,
    val path: String,
    val runRelativePath: String,
    val kind: ArtifactKind,
    val format: ArtifactFormat? = null,
    val sizeBytes: Long? = null,
    val modifiedAt: Long? = null,
    val itemId: String? = null,
    val itemIndex: Int? = null,
    val itemKey: String? = null,
)
