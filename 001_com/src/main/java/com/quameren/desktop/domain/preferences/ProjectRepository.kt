/*
 * Declares project storage where projects are observed as a flow, looked up by id or by the
 * current selection, and changed through suspending calls that report outcomes as Result values.
 * Folder registration and unlisted-folder creation default to failed Results, so callers must
 * handle failure.
 */
package com.quameren.desktop.domain.preferences

import com.quameren.desktop.domain.models.Project
import kotlinx.coroutines.flow.Flow

interface ProjectRepository {
    fun observeProjects(): Flow<List<Project>>
    fun findProject(id: String): Project?
    fun getCurrentProject(): Project?
    suspend fun createUnlistedProject(name: String, path: String): Result<Project>

    /** Registers a folder-backed project; unsupported unless overridden. */
    suspend fun registerProject(project: Project): Result<Project> = Result.failure(
        UnsupportedOperationException("This project repository cannot register project folders."),
    )

    /** Creates an unlisted project folder; unsupported unless overridden. */
    suspend fun createUnlistedProjectDefault(name: String, path: String): Result<Project> =
        Result.failure(UnsupportedOperationException("This project repository cannot create unlisted project folders."))
    suspend fun archiveProject(id: String): Result<Unit>
    suspend fun openProject(id: String): Result<Project>
    suspend fun importProject(path: String): Result<Project>
    suspend fun reloadProject(): Result<Project>
    suspend fun deleteProject(id: String)
    /**
     * Defaults to doing nothing, so implementers without a selection need not override it.
     */
    suspend fun clearSelection() {}
    fun indexOfProject(id: String): Int
}
