package com.quameren.desktop.domain.repository

import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import kotlinx.coroutines.flow.Flow

interface WorkflowTemplateRepository {
    fun observeTemplates(): Flow<List<WorkflowTemplate>>
    fun getTemplateById(id: String): WorkflowTemplate?
    suspend fun saveTemplate(template: WorkflowTemplate)
    suspend fun deleteTemplate(id: String)
}
