/*
 * Contract for finding, observing, saving and deleting workflow templates by id; lookups are
 * synchronous and writes suspend.
 */
package com.quameren.desktop.domain.preferences

import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import kotlinx.coroutines.flow.Flow

interface TemplateRepository {
    fun findTemplate(id: String): WorkflowTemplate?
    fun observeTemplates(): Flow<List<WorkflowTemplate>>

    suspend fun deleteTemplate(id: String)

    suspend fun saveTemplate(template: WorkflowTemplate)
}
