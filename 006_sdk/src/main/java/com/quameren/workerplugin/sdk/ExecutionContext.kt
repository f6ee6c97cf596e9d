/*
 * Bundles what a worker needs during one run: its folders, host services, settings, a cancellation
 * check, resolved inputs and output-port configuration. Input helpers read files and folders from
 * resolvedInputs. Output helpers turn a port id or relative name into a File under outputFolder,
 * reject paths that escape it, and create the needed directories. Optional services default to
 * Unavailable* objects. A trigger can only be supplied through the secondary constructor.
 */
package com.quameren.workerplugin.sdk

import com.quameren.workerplugin.sdk.datastore.ProjectDatastore
import com.quameren.workerplugin.sdk.datastore.ProjectKvStore
import com.quameren.workerplugin.sdk.datastore.UnavailableProjectDatastore
import com.quameren.workerplugin.sdk.domain.ResolvedWorkerInputs
import com.quameren.workerplugin.sdk.interfaces.ActivityReporter
import com.quameren.workerplugin.sdk.interfaces.EventBus
import com.quameren.workerplugin.sdk.interfaces.ProgressReporter
import com.quameren.workerplugin.sdk.interfaces.StateManager
import com.quameren.workerplugin.sdk.interfaces.UnavailableActivityReporter
import com.quameren.workerplugin.sdk.interfaces.WorkerPluginLogger
import com.quameren.workerplugin.sdk.interfaces.WorkerPluginSettings
import com.quameren.workerplugin.sdk.runtime.ManagedProcessRunner
import com.quameren.workerplugin.sdk.runtime.UnavailableManagedProcessRunner
import java.io.File

data class ExecutionContext @JvmOverloads constructor(
    val workerId: String,
    val outputFolder: File,
    val workingDirectory: File,
    val projectRoot: File,
    val eventBus: EventBus,
    val stateManager: StateManager,
    val logger: WorkerPluginLogger,
    val progressReporter: ProgressReporter,
    val settings: WorkerPluginSettings,
    val isCancelled: () -> Boolean,
    val resolvedInputs: ResolvedWorkerInputs = ResolvedWorkerInputs.EMPTY,
    val outputPortPaths: Map<String, String> = emptyMap(),
    val outputPortDirectoryShapes: Map<String, Boolean> = emptyMap(),
    val activityReporter: ActivityReporter = UnavailableActivityReporter,
    val managedProcessRunner: ManagedProcessRunner = UnavailableManagedProcessRunner,
    val projectDatastore: ProjectDatastore = UnavailableProjectDatastore,
    val executionMode: ExecutionMode = ExecutionMode.WORKFLOW,
    val item: ItemExecutionContext? = null,
) {
    // Set only through the constructor that takes a trigger; not part of equals, hashCode or copy.
    private var triggerValue: TriggerExecutionContext? = null

    val trigger: TriggerExecutionContext?
        get() = triggerValue

    /**
     * The trailing trigger parameter keeps this signature distinct from every primary-constructor
     * overload; it delegates first, then stores the trigger.
     */
    constructor(
        workerId: String,
        outputFolder: File,
        workingDirectory: File,
        projectRoot: File,
        eventBus: EventBus,
        stateManager: StateManager,
        logger: WorkerPluginLogger,
        progressReporter: ProgressReporter,
        settings: WorkerPluginSettings,
        isCancelled: () -> Boolean,
        resolvedInputs: ResolvedWorkerInputs,
        outputPortPaths: Map<String, String>,
        outputPortDirectoryShapes: Map<String, Boolean>,
        activityReporter: ActivityReporter,
        managedProcessRunner: ManagedProcessRunner,
        projectDatastore: ProjectDatastore,
        executionMode: ExecutionMode,
        item: ItemExecutionContext?,
        trigger: TriggerExecutionContext?,
    ) : this(
        workerId,
        outputFolder,
        workingDirectory,
        projectRoot,
        eventBus,
        stateManager,
        logger,
        progressReporter,
        settings,
        isCancelled,
        resolvedInputs,
        outputPortPaths,
        outputPortDirectoryShapes,
        activityReporter,
        managedProcessRunner,
        projectDatastore,
        executionMode,
        item,
    ) {
        triggerValue = trigger
    }

    /**
     * The per-item KV store of [projectDatastore].
     *
     * @throws IllegalStateException If the datastore provides no per-item store, either because
     *   the worker is not running per item or because the project database was not declared.
     */
    val itemKv: ProjectKvStore
        get() = checkNotNull(projectDatastore.itemKv) {
            // A null item means the run is not per item; otherwise the missing store is blamed on
            // the undeclared datastore.
            if (item == null) {
                "context.itemKv is only available while a worker runs per item. Use context.projectDatastore.kv for state shared across this worker's items."
            } else {
                "context.itemKv needs Project DB. Declare usesDatastore = true on @WorkerPlugin."
            }
        }

    companion object {
        const val DEBUG_ARTIFACT_DIRECTORY = "debug"
    }

    /**
     * Checks the port's artifact list, not its files or folders.
     */
    fun hasInput(portId: String): Boolean = resolvedInputs.artifacts(portId).isNotEmpty()

    fun inputFiles(portId: String): List<File> = resolvedInputs.files(portId)

    /**
     * Zero or several files both fail the require with the found count, so single() below cannot
     * throw.
     */
    fun inputFile(portId: String): File {
        val files = inputFiles(portId)
        require(files.size == 1) {
            "Expected exactly one file for input port '$portId', found ${files.size}"
        }
        return files.single()
    }

    fun inputFolders(portId: String): List<File> = resolvedInputs.folders(portId)

    fun inputFolder(portId: String): File {
        val folders = inputFolders(portId)
        require(folders.size == 1) {
            "Expected exactly one folder for input port '$portId', found ${folders.size}"
        }
        return folders.single()
    }

    /**
     * An undeclared port throws and lists the declared ports sorted. A blank configured path
     * returns outputFolder itself, and no directories are created for it.
     */
    fun outputPath(portId: String): File {
        val configuredPath = outputPortPaths[portId]
            ?: throw IllegalArgumentException(
                "Unknown output port '$portId'. Declared output ports: ${outputPortPaths.keys.sorted()}",
            )

        if (configuredPath.isBlank()) {
            return outputFolder
        }

        require(!File(configuredPath).isAbsolute) {
            "Output port '$portId' path must be relative to the worker output folder."
        }

        // Both sides are canonicalized before comparing, so ".." segments are collapsed first;
        // "../x" under /out becomes /x and fails. Path.startsWith compares whole name elements, so
        // /out2 does not count as inside /out.
        val resolved = outputFolder.resolve(configuredPath)
        val outputRoot = outputFolder.canonicalFile.toPath()
        val resolvedPath = resolved.canonicalFile.toPath()
        require(resolvedPath.startsWith(outputRoot)) {
            "Output port '$portId' path must stay inside the worker output folder."
        }

        // An explicit shape entry wins. Without one, a path with no extension is treated as a
        // directory: "reports" is created as a folder, while "report.json" gets only its parent
        // created. The mkdirs results are not checked.
        val directoryShaped = outputPortDirectoryShapes[portId] ?: resolved.extension.isEmpty()
        if (directoryShaped) {
            resolved.mkdirs()
        } else {
            resolved.parentFile?.mkdirs()
        }

        return resolved
    }

    /**
     * The path is trimmed, and blank or absolute paths are rejected before anything is resolved
     * under outputFolder/debug.
     */
    fun debugArtifactPath(relativePath: String): File {
        val trimmed = relativePath.trim()
        require(trimmed.isNotEmpty()) { "Debug artifact path must not be blank." }

        val raw = File(trimmed)
        require(!raw.isAbsolute) { "Debug artifact path must be relative." }

        val debugRoot = outputFolder.resolve(DEBUG_ARTIFACT_DIRECTORY).canonicalFile
        // Unlike outputPath, this returns the canonical file; "a/../../x" resolves outside
        // debugRoot and is rejected.
        val resolved = debugRoot.resolve(trimmed).canonicalFile
        require(resolved.toPath().startsWith(debugRoot.toPath())) {
            "Debug artifact path must stay inside '$DEBUG_ARTIFACT_DIRECTORY/'."
        }

        // Only the parent directories are created; the artifact file itself is left for the caller
        // to write.
        resolved.parentFile?.mkdirs()
        return resolved
    }
}
