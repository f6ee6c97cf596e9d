/*
 * Serializable project record whose database file and workflows directory paths are derived from
 * folderPath.
 */
package com.quameren.desktop.domain.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val folderPath: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val lastOpenedAt: Long? = null,
    val userOwnedFolder: Boolean = false
) {
    /**
     * Recomputed on every read, so the path follows folderPath; e.g. "/data/p" gives
     * "/data/p/project.db".
     */
    val databasePath: String get() = "$folderPath/project.db"
    val workflowsPath: String get() = "$folderPath/workflows"
}
