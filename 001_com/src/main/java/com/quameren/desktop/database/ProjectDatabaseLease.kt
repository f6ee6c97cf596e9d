package com.quameren.desktop.database

import app.cash.sqldelight.db.SqlDriver
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowRepository
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Borrowed, reference-counted access to one already-open project database.
 * Closing the lease only releases this reference; the manager-owned connection
 * stays open while another lease still uses it.
 */
class ProjectDatabaseLease internal constructor(
    private val session: ManagedProjectDatabaseSession,
    private val release: () -> Unit,
) : AutoCloseable {
    /**
     * Makes close idempotent, so a second or concurrent close never calls release again and never
     * drops the shared reference count twice.
     */
    private val closed = AtomicBoolean(false)

    val projectId: String get() = session.projectId
    val projectRoot: File get() = session.projectRoot
    val databaseFile: File get() = session.databaseFile
    val database: IpekDatabase get() = session.database
    internal val sqlDriver: SqlDriver get() = session.driver
    val workflowRepository: WorkflowRepository get() = session.workflowRepository
    val workerTemplateRepository: WorkerTemplateRepository get() = session.workerTemplateRepository
    val workflowTemplateRepository: WorkflowTemplateRepository get() = session.workflowTemplateRepository
    /**
     * Belongs to the session, so every lease on the same database shares one mutex.
     */
    internal val writeMutex: Mutex get() = session.writeMutex

    /**
     * Runs [block] while holding the project's write mutex.
     *
     * Do not call another `withConsistentRead` from [block] for the same
     * project: Kotlin mutexes are not reentrant and the nested call would wait
     * forever on itself.
     */
    suspend fun <T> withConsistentRead(
        block: (WorkflowRepository) -> T,
    ): T = session.writeMutex.withLock {
        block(session.workflowRepository)
    }

    internal fun verifyConnectionPolicy() {
        SqliteConnectionPolicy.verify(session.driver)
    }

    /**
     * The connection closes only when this was the last lease on that session.
     */
    override fun close() {
        if (closed.compareAndSet(false, true)) release()
    }
}
