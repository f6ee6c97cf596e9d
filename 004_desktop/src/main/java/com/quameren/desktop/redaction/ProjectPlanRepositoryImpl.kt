package com.quameren.desktop.redaction

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the documents in the open project's database, one `AssistantMemory` row per key (the
 * newest row wins when older copies share the key).
 */
class ProjectPlanRepositoryImpl(
    private val projectRepository: ProjectRepository,
    private val projectDatabaseManager: ProjectDatabaseManager,
    private val clock: () -> Long = System::currentTimeMillis,
) : ProjectPlanRepository {

    override suspend fun read(key: String): DocumentSnapshot? =
        withDatabase(requireProject = false) { driver ->
            driver.executeQuery(
                identifier = null,
                sql = "SELECT value, updatedAt FROM AssistantMemory WHERE key = ? ORDER BY updatedAt DESC LIMIT 1",
                mapper = { cursor ->
                    QueryResult.Value(
                        if (cursor.next().value) DocumentSnapshot(cursor.getString(0).orEmpty(), cursor.getLong(1)) else null,
                    )
                },
                parameters = 1,
            ) { bindString(0, key) }.value
        }

    override suspend fun write(key: String, markdown: String) {
        withDatabase(requireProject = true) { driver ->
            val now = clock()
            val updated = driver.execute(null, "UPDATE AssistantMemory SET value = ?, updatedAt = ? WHERE key = ?", 3) {
                bindString(0, markdown)
                bindLong(1, now)
                bindString(2, key)
            }.value
            if (updated == 0L) {
                driver.execute(
                    null,
                    "INSERT INTO AssistantMemory(id, key, value, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?)",
                    5,
                ) {
                    bindString(0, UUID.randomUUID().toString())
                    bindString(1, key)
                    bindString(2, markdown)
                    bindLong(3, now)
                    bindLong(4, now)
                }
            }
        }
    }

    override suspend fun delete(key: String) {
        withDatabase(requireProject = false) { driver ->
            driver.execute(null, "DELETE FROM AssistantMemory WHERE key = ?", 1) { bindString(0, key) }
        }
    }

    /** Runs [operation] on the open project's database; with no project open it reads as empty. */
    private suspend fun <T> withDatabase(requireProject: Boolean, operation: (SqlDriver) -> T?): T? =
        withContext(Dispatchers.IO) {
            val project = SessionHolder.resolveProject(projectRepository)
                ?: if (requireProject) throw IllegalStateException("Open a project first.") else return@withContext null
            projectDatabaseManager.acquireExisting(project).use { lease ->
                lease.writeMutex.withLock { operation(lease.sqlDriver) }
            }
        }
}
