/*
 * Stores workflow templates in the SQL database and keeps an in-memory copy of the full list that
 * callers observe as a flow. The copy is filled from a full table read at construction and rebuilt
 * after each save or delete, so subscribers receive the whole list again. Writes hold the injected
 * mutex and run on the IO dispatcher. Lookups by id go straight to the database without taking the
 * lock.
 */
package com.quameren.desktop.data.workflow

import com.quameren.desktop.database.IpekDatabase
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The mutex comes from the caller, so writes here are serialized with any other code holding the
 * same Mutex instance.
 */
class SqlWorkflowTemplateRepository(
    private val database: IpekDatabase,
    private val mutex: Mutex
) : WorkflowTemplateRepository {

    private val logger = KotlinLogging.logger {}
    private val schemaQueries = database.schemaQueries
    private val templatesState = MutableStateFlow<List<WorkflowTemplate>>(emptyList())

    init {
        loadTemplates()
    }

    /**
     * Runs on the calling thread, so the constructor blocks on this read.
     */
    private fun loadTemplates() {
        val loaded = schemaQueries.selectAllWorkflowTemplates()
            .executeAsList()
            .map { it.toDomain() }
        templatesState.value = loaded
        logger.info { "Loaded ${loaded.size} workflow templates" }
    }

    /**
     * The row's Long counts are narrowed to Int with toInt().
     */
    private fun com.quameren.desktop.database.WorkflowTemplate.toDomain() = WorkflowTemplate(
        id = id,
        templateName = templateName,
        description = description,
        workflowJson = workflowJson,
        workerCount = workerCount.toInt(),
        connectionCount = connectionCount.toInt(),
        requiredWorkersJson = requiredWorkersJson,
        createdAt = createdAt
    )

    override fun observeTemplates(): Flow<List<WorkflowTemplate>> =
        templatesState.asStateFlow()

    /**
     * Queries the table rather than the cached list, and returns null when no row has this id.
     */
    override fun getTemplateById(id: String): WorkflowTemplate? =
        schemaQueries.selectWorkflowTemplateById(id).executeAsOneOrNull()?.toDomain()

    override suspend fun saveTemplate(template: WorkflowTemplate) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                schemaQueries.insertWorkflowTemplate(
                    id = template.id,
                    templateName = template.templateName,
                    description = template.description,
                    workflowJson = template.workflowJson,
                    workerCount = template.workerCount.toLong(),
                    connectionCount = template.connectionCount.toLong(),
                    requiredWorkersJson = template.requiredWorkersJson,
                    createdAt = template.createdAt
                )
                logger.info { "Saved workflow template: ${template.templateName} (${template.id})" }
                // Reloading inside the lock keeps concurrent writers from publishing snapshots out
                // of order.
                loadTemplates()
            }
        }
    }

    override suspend fun deleteTemplate(id: String) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                schemaQueries.deleteWorkflowTemplate(id)
                logger.info { "Deleted workflow template: $id" }
                loadTemplates()
            }
        }
    }
}
