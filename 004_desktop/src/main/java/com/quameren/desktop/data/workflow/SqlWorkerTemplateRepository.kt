package com.quameren.desktop.data.workflow

import com.quameren.desktop.database.IpekDatabase
import com.quameren.desktop.database.WorkerTemplate as DbWorkerTemplate
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SqlWorkerTemplateRepository(
    private val database: IpekDatabase,
    private val mutex: Mutex,
) : WorkerTemplateRepository {
    private val logger = KotlinLogging.logger {}
    private val schemaQueries = database.schemaQueries
    private val _templates = MutableStateFlow<List<WorkerTemplate>>(emptyList())

    init {
        // The first snapshot is read synchronously on the constructing thread, so observers never
        // see the empty initial list once construction returns.
        loadTemplates()
    }

    private fun loadTemplates() {
        val templates = schemaQueries.selectAllWorkerTemplates().executeAsList().map { it.toDomain() }
        _templates.value = templates
        logger.info { "Loaded ${templates.size} worker templates" }
    }

    override fun observeTemplates(): Flow<List<WorkerTemplate>> = _templates.asStateFlow()

    /**
     * Reads the database directly rather than the cached list, and does not take the lock.
     */
    override fun getTemplateById(id: String): WorkerTemplate? {
        return schemaQueries.selectWorkerTemplateById(id).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun saveTemplate(template: WorkerTemplate) = mutex.withLock {
        withContext(Dispatchers.IO) {
            schemaQueries.insertWorkerTemplate(
                id = template.id,
                templateName = template.templateName,
                workerTypeId = template.workerTypeId,
                displayName = template.displayName,
                configJson = template.configJson,
                workerPluginId = template.workerPluginId,
                workerVersion = template.workerVersion?.toLong(),
                schemaHash = template.schemaHash,
                createdAt = template.createdAt,
            )
            logger.info { "Saved template: ${template.templateName} (${template.id})" }
            // Reload the whole table after each write while still holding the lock, so observers
            // always get a full list and two writers cannot publish their snapshots out of order.
            loadTemplates()
        }
    }

    override suspend fun deleteTemplate(id: String) = mutex.withLock {
        withContext(Dispatchers.IO) {
            schemaQueries.deleteWorkerTemplate(id)
            logger.info { "Deleted template: $id" }
            loadTemplates()
        }
    }

    // Plugin id and version fall back to values derived from the canonical worker type id when the row has none.
    private fun DbWorkerTemplate.toDomain(): WorkerTemplate {
        // The runtime id is made canonical first because both fallbacks derive from it. The plugin
        // id is made canonical whether it came from the row or the fallback.
        val normalizedWorkerTypeId = WorkerIdResolver.canonicalRuntimeId(workerTypeId)
        val normalizedPluginId = workerPluginId ?: WorkerVersionKey.basePluginId(normalizedWorkerTypeId)
        return WorkerTemplate(
            id = id,
            templateName = templateName,
            workerTypeId = normalizedWorkerTypeId,
            displayName = displayName,
            configJson = configJson,
            workerPluginId = WorkerIdResolver.canonicalPluginId(normalizedPluginId),
            workerVersion = workerVersion?.toInt() ?: WorkerVersionKey.versionNumber(normalizedWorkerTypeId),
            schemaHash = schemaHash,
            createdAt = createdAt,
        )
    }
}
