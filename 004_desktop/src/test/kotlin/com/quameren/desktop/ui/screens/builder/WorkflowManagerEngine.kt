package com.quameren.desktop.ui.screens.builder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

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

    internal fun viewModel(
        eventLogger: LogStore = MemoryLogStore(),
        appSettings: ProjectDbStore? = null,
        agentRuns: IpekMcpRunTaskService? = null,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ) = WorkflowManagerViewModel(
        workflowUseCase = runner,
        pluginManager = WorkerPluginManager(workerTypes, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties())),
        eventLogger = eventLogger,
        mcpRunTaskService = agentRuns,
        appSettings = appSettings,
        databaseManager = databases,
        workflowStore2 = coordinator,
        workerTypeRegistry = workerTypes,
        dispatcher = dispatcher,
    )

    /** The notes writer (a report file, no inputs) and the shouter (its one file input upper-cased), as the workflow tests design with them. */
    fun registerNotesWorkers() {
        register("com.example.writer", NotesWriterWorker::class.java, inputs = emptyList(), output = "report", path = "report.txt")
        register(
            "com.example.shouter",
            NotesShouterWorker::class.java,
            inputs = listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE)),
            output = "loud",
            path = "loud.txt",
        )
    }

    fun register(id: String, type: Class<out WorkerExecutor>, inputs: List<WorkerInputPort>, output: String, path: String) {
        val schema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = inputs,
            outputPorts = listOf(WorkerOutputPort(output, output, kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = path)),
        )
        workerTypes.register(WorkerType(id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id, schema = schema))
        executors.register(id, WorkerPluginExecutorAdapter(id, id, type, schema, PropertiesSettings(Properties())))
    }
}
