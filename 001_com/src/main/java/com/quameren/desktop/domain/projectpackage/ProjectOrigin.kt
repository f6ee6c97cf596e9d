package com.quameren.desktop.domain.projectpackage

import kotlinx.serialization.Serializable

/**
 * Source template, version and content hash of an imported project,
 * with the time it was imported.
 */
@Serializable
private data class ProjectOrigin(
    val projectTemplateId: String,
    val version: Int,
    val sha256: String,
    val importedAt: Long,
)
