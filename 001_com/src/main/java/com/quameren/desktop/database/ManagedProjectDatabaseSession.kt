/*
 * Bundles one project's open SQLite driver and database with the repositories built on them. All
 * three repositories share the same database and writeMutex, so writes through any of them can be
 * serialized by one lock.
 */
package com.quameren.desktop.database

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.quameren.desktop.data.repositories.WorkerTemplateRepositoryImpl
import com.quameren.desktop.data.repositories.WorkflowRepositoryImpl
import com.quameren.desktop.data.repositories.WorkflowTemplateRepositoryImpl
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import java.io.File
import kotlinx.coroutines.sync.Mutex

/**
 * references is a plain var counter, never changed inside this class and not synchronized, so
 * callers that change it must coordinate themselves.
 */
class ManagedProjectDatabaseSession(
    val projectId: String,
    val projectRoot: File,
    val databaseFile: File,
    val driver: JdbcSqliteDriver,
    val database: IpekDatabase,
    var references: Int = 0,
    val writeMutex: Mutex = Mutex()
) {
    /**
     * Built on first access and then reused; Kotlin's default lazy mode synchronizes creation, so
     * concurrent first reads get one instance.
     */
    val workflowRepository: WorkflowRepository by lazy {
        WorkflowRepositoryImpl(database, writeMutex)
    }
    val workerTemplateRepository: WorkerTemplateRepository by lazy {
        WorkerTemplateRepositoryImpl(database, writeMutex)
    }
    val workflowTemplateRepository: WorkflowTemplateRepository by lazy {
        WorkflowTemplateRepositoryImpl(database, writeMutex)
    }
}
