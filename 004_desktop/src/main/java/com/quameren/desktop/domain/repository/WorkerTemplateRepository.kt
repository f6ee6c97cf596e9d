package com.quameren.desktop.domain.repository

import com.quameren.desktop.domain.models.builder.WorkerTemplate
import kotlinx.coroutines.flow.Flow

interface WorkerTemplateRepository {
    fun observeTemplates(): Flow<List<WorkerTemplate>>
    fun getTemplateById(id: String): WorkerTemplate?
    suspend fun saveTemplate(template: WorkerTemplate)
    suspend fun deleteTemplate(id: String)
}
