package com.quameren.desktop.domain.repository

import com.quameren.desktop.domain.models.Project
import kotlinx.coroutines.flow.Flow

/**
 * The list of known projects and the current one.
 */
interface ProjectRepository {
    fun observeProjects(): Flow<List<Project>>
    fun findProjectById(id: String): Project?
    fun getCurrentProject(): Project?
    suspend fun openProject(id: String)
    suspend fun clearCurrentProject()
    suspend fun createProject(name: String, folderPath: String): Result<Project>
    suspend fun createProjectInDirectory(name: String, parentPath: String): Result<Project>
    suspend fun registerProject(project: Project): Result<Project>
    suspend fun getOrCreateSampleProject(): Result<Project>
    suspend fun deleteProject(id: String): Result<Unit>
    suspend fun addExistingProject(path: String): Result<Project>
    suspend fun initializeProjectInPlace(path: String): Result<Project>
    fun countWorkflows2(id: String): Int
}
