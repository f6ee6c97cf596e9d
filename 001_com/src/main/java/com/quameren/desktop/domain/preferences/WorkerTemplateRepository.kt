/*
 * Declares worker template storage: templates are watched as a flow or found by id without
 * suspending, while saving and deleting suspend.
 */
package com.quameren.desktop.domain.preferences

import com.quameren.desktop.domain.models.builder.WorkerTemplate
import kotlinx.coroutines.flow.Flow

/**
 * Interface for worker template persistence operations.
 */
interface WorkerTemplateRepository {
    fun observeWorkerTemplates(): Flow<List<WorkerTemplate>>
    fun findWorkerTemplate(id: String): WorkerTemplate?
    suspend fun saveWorkerTemplate(template: WorkerTemplate)
    suspend fun deleteWorkerTemplate(id: String)
}
