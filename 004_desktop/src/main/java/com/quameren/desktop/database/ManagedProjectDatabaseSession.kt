/*
 * Holds one open project SQLite database, its driver and a reference count, and lazily builds
 * three repositories over that database.
 */
package com.quameren.desktop.database

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import com.quameren.desktop.data.workflow.SqlWorkerTemplateRepository
import com.quameren.desktop.data.workflow.SqlWorkflowRepository
import com.quameren.desktop.data.workflow.SqlWorkflowTemplateRepository
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository

import java.io.File

import kotlinx.coroutines.sync.Mutex

/**
 * Nothing in this class reads or changes references; it starts at zero.
 */
internal class ManagedProjectDatabaseSession(
    val projectId: String,
    val projectRoot: File,
    val databaseFile: File,
    val driver: JdbcSqliteDriver,
    val database: IpekDatabase,
    var references: Int = 0,
    val writeMutex: Mutex = Mutex(),
) {
    /**
     * Each repository is built once, on first access, and all three get the same writeMutex
     * instance, so any locking they do is shared.
     */
    val workflowRepository: WorkflowRepository by lazy {
        SqlWorkflowRepository(database, writeMutex)
    }
    val workerTemplateRepository: WorkerTemplateRepository by lazy {
        SqlWorkerTemplateRepository(database, writeMutex)
    }
    val workflowTemplateRepository: WorkflowTemplateRepository by lazy {
        SqlWorkflowTemplateRepository(database, writeMutex)
    }
}
