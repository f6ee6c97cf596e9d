package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties

/** What the app binds under the workflow manager: worker types, executors, Project DBs, the runner and the run coordinator. */
class WorkflowManagerEngine {
    val workerTypes = WorkerTypeRegistry()
    val executors = ExecutorRegistry()
    val databases = ProjectDatabaseManager()
    val runner = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors)
    val coordinator = WorkflowRunCoordinator(
        databaseManager = databases,
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = runner,
    )

    fun viewModel(eventLogger: LogStore = MemoryLogStore(), appSettings: ProjectDbStore? = null) = WorkflowManagerViewModel(
        workflowUseCase = runner,
        pluginManager = WorkerPluginManager(workerTypes, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties())),
        eventLogger = eventLogger,
        appSettings = appSettings,
        databaseManager = databases,
        workflowStore2 = coordinator,
        workerTypeRegistry = workerTypes,
    )
}
