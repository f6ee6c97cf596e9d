// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/ExecutionContext.kt
// ═══════════════════════════════════════════════════════════════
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
        // Runs after the primary constructor, so copy() and the @JvmOverloads constructors always
        // leave trigger null.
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
            // The per-item store can be absent for two reasons; item being null tells them apart,
            // so the message names the right one.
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
     * Checks artifacts rather than files, so a port holding only folders still counts as present.
     */
    fun hasInput(portId: String): Boolean = resolvedInputs.artifacts(portId).isNotEmpty()

    fun inputFiles(portId: String): List<File> = resolvedInputs.files(portId)

    fun inputFile(portId: String): File {
        val files = inputFiles(portId)
        // Both zero and several matches fail with IllegalArgumentException.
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

    fun outputPath(portId: String): File {
        // An undeclared port fails with IllegalArgumentException listing the declared ports,
        // sorted for a stable message.
        val configuredPath = outputPortPaths[portId]
            ?: throw IllegalArgumentException(
                "Unknown output port '$portId'. Declared output ports: ${outputPortPaths.keys.sorted()}",
            )

        // A blank path means the port writes straight into the output folder, which is not created
        // here.
        if (configuredPath.isBlank()) {
            return outputFolder
        }

        // Rejected up front because resolving an absolute path would discard outputFolder
        // entirely.
        require(!File(configuredPath).isAbsolute) {
            "Output port '$portId' path must be relative to the worker output folder."
        }

        val resolved = outputFolder.resolve(configuredPath)
        val outputRoot = outputFolder.canonicalFile.toPath()
        val resolvedPath = resolved.canonicalFile.toPath()
        // Both sides are canonical, so ".." segments and symlinks cannot escape. Path.startsWith
        // compares whole components, so "out2" does not match "out".
        require(resolvedPath.startsWith(outputRoot)) {
            "Output port '$portId' path must stay inside the worker output folder."
        }

        // With no declared shape, a name without an extension counts as a directory: "reports" is
        // created as a folder, while "report.json" only gets its parent created.
        val directoryShaped = outputPortDirectoryShapes[portId] ?: resolved.extension.isEmpty()
        if (directoryShaped) {
            resolved.mkdirs()
        } else {
            resolved.parentFile?.mkdirs()
        }

        return resolved
    }

    fun debugArtifactPath(relativePath: String): File {
        val trimmed = relativePath.trim()
        require(trimmed.isNotEmpty()) { "Debug artifact path must not be blank." }

        val raw = File(trimmed)
        require(!raw.isAbsolute) { "Debug artifact path must be relative." }

        val debugRoot = outputFolder.resolve(DEBUG_ARTIFACT_DIRECTORY).canonicalFile
        // Resolved against the canonical debug root, so "a/../../x" is caught by the check below.
        val resolved = debugRoot.resolve(trimmed).canonicalFile
        require(resolved.toPath().startsWith(debugRoot.toPath())) {
            "Debug artifact path must stay inside '$DEBUG_ARTIFACT_DIRECTORY/'."
        }

        // Only parent directories are created; the artifact file itself is left to the caller.
        resolved.parentFile?.mkdirs()
        return resolved
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/ExecutionMode.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk

/**
 * Distinguishes a normal workflow run from a standalone worker test.
 */
enum class ExecutionMode {
    /** Normal execution in a workflow */
    WORKFLOW,
    
    /** Test execution of a worker */
    WORKER_TEST
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/ExecutionResult.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk

/**
 * Sealed, so a `when` covering all four results needs no else branch.
 */
sealed class ExecutionResult {
    data class Success(
        val message: String? = null,
        val filesProcessed: Int = 0
    ) : ExecutionResult()

    data class PartialSuccess(
        val message: String? = null,
        val filesSucceeded: Int = 0,
        val filesFailed: Int = 0,
        val failures: List<FileFailure> = emptyList()
    ) : ExecutionResult()
    
    /**
     * Message falls back to "Unknown error" when the throwable's message is null.
     */
    data class Failure(
        val error: Throwable,
        val message: String = error.message ?: "Unknown error"
    ) : ExecutionResult()
    
    data class Cancelled(
        val message: String = "Execution cancelled"
    ) : ExecutionResult()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/FileFailure.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk

/**
 * The error text is required; the throwable may be null.
 */
data class FileFailure(
    val fileName: String,
    val error: String,
    val throwable: Throwable? = null
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/ItemExecutionContext.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk

/**
 * Attempt defaults to 1, so attempts are counted from one.
 */
data class ItemExecutionContext(
    val id: String,
    val index: Int,
    val count: Int,
    val key: String,
    val sourceKey: String,
    val sourcePath: String,
    val inputFingerprint: String,
    val executionKey: String,
    val attempt: Int = 1
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/TriggerExecutionContext.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk

/**
 * Optional metadata about the trigger that started an execution.
 *
 * [plannedAtEpochMs] is the logical occurrence time, not the physical dispatch
 * time.
 */
public data class TriggerExecutionContext @JvmOverloads constructor(
    val schemaVersion: Int = 1,
    val triggerType: String,
    val scheduleId: String? = null,
    val occurrenceId: String? = null,
    val plannedAtEpochMs: Long? = null,
    val windowStartEpochMs: Long? = null,
    val windowEndEpochMs: Long? = null,
    val previousPlannedAtEpochMs: Long? = null,
    val previousSuccessfulPlannedAtEpochMs: Long? = null,
    val timezoneId: String? = null,
    val ruleIds: List<String> = emptyList(),
    val catchUp: Boolean = false,
    val coalescedCount: Int = 0,
    val actualStartAtEpochMs: Long? = null,
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/WorkerExecutor.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk

/**
 * Single abstract method, so a Kotlin lambda can implement this.
 */
public fun interface WorkerExecutor {
    public suspend fun execute(context: ExecutionContext): ExecutionResult
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/WorkflowEvent.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk

/**
 * Events emitted by workers.
 * 
 * All worker-related events include [workerId] to identify which specific worker
 * emitted the event.
 */
sealed class WorkflowEvent {
    /**
     * Worker started processing.
     */
    data class WorkerStarted(val workerId: String) : WorkflowEvent()
    
    /**
     * Worker completed successfully.
     */
    data class WorkerCompleted(val workerId: String) : WorkflowEvent()
    
    /**
     * Worker completed with some files succeeded and some failed (partial success).
     * 
     * The [failures] list provides file-level failure details identifying which files
     * failed and why.
     */
    data class WorkerPartialSuccess(
        val workerId: String,
        val warning: String,
        val filesSucceeded: Int = 0,
        val filesFailed: Int = 0,
        val failures: List<FileFailure> = emptyList()
    ) : WorkflowEvent()
    
    /**
     * Worker failed with error.
     */
    data class WorkerFailed(val workerId: String, val error: String, val throwable: Throwable? = null) : WorkflowEvent()

    /**
     * Worker was cancelled.
     */
    data class WorkerCancelled(val workerId: String) : WorkflowEvent()

    /**
     * File processed by worker.
     */
    data class FileProcessed(val workerId: String, val inputFile: java.io.File, val outputFile: java.io.File?) : WorkflowEvent()

    /**
     * File added to worker output.
     */
    data class FileAdded(val workerId: String, val file: java.io.File) : WorkflowEvent()

    /**
     * Worker status changed.
     */
    data class WorkerStatusChanged(val workerId: String, val status: com.quameren.workerplugin.sdk.domain.WorkerStatus) : WorkflowEvent()

    /**
     * Custom event from worker.
     */
    data class Custom(val workerId: String, val eventType: String, val data: Map<String, Any> = emptyMap()) : WorkflowEvent()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/Advanced.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Marks a parameter as an advanced setting. With [defaultVisible] left false the field is
 * treated as advanced; `defaultVisible = true` keeps it among the regular fields.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Advanced(
    val defaultVisible: Boolean = false
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/BooleanParam.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre booléen (commutateur).
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @BooleanParam(
 *         name = "enable_compression",
 *         description = "Enable GZIP compression",
 *         defaultValue = true,
 *         trueLabel = "Enabled",
 *         falseLabel = "Disabled"
 *     )
 *     val enableCompression: Boolean = true,
 *
 *     @BooleanParam("verbose_logging")
 *     val verboseLogging: Boolean = false
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param defaultValue Valeur par défaut
 * @param trueLabel Libellé pour la valeur true
 * @param falseLabel Libellé pour la valeur false
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class BooleanParam(
    val name: String,
    val description: String = "",
    val defaultValue: Boolean = false,
    val trueLabel: String = "Yes",
    val falseLabel: String = "No",
    val order: Int = Int.MAX_VALUE
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/EnumParam.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * A parameter whose value is picked from a fixed list of [options].
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class EnumParam(
    val name: String,
    val description: String = "",
    val defaultValue: String = "",
    val options: Array<String> = [],
    val order: Int = Int.MAX_VALUE
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/FloatParam.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre numérique décimal (Float/Double).
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @FloatParam(
 *         name = "threshold",
 *         description = "Detection threshold",
 *         defaultValue = 0.5f,
 *         min = 0f,
 *         max = 1f,
 *         step = 0.01f,
 *         decimals = 2
 *     )
 *     val threshold: Float = 0.5f,
 *
 *     @FloatParam(
 *         name = "scale_factor",
 *         defaultValue = 1.0f,
 *         min = 0.1f,
 *         max = 10.0f,
 *         step = 0.1f,
 *         decimals = 1
 *     )
 *     val scaleFactor: Float = 1.0f
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param defaultValue Valeur par défaut
 * @param min Valeur minimale autorisée (default = Float.MIN_VALUE)
 * @param max Valeur maximale autorisée (default = Float.MAX_VALUE)
 * @param step Pas d'incrémentation du slider (default = 0.1)
 * @param decimals Nombre de décimales à afficher (default = 2)
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class FloatParam(
    val name: String,
    val description: String = "",
    val defaultValue: Float = 0f,
    val min: Float = Float.MIN_VALUE,
    val max: Float = Float.MAX_VALUE,
    val step: Float = 0.1f,
    val decimals: Int = 2,
    val order: Int = Int.MAX_VALUE
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/Group.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/** Places the parameter in the named group of the form. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Group(
    val name: String
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/HideIf.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/** Hides the parameter while [property] holds the value [equals]. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class HideIf(
    val property: String,
    val equals: String
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/InputReference.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * A parameter that references the output of another worker; [acceptedWorkerTypes] limits which
 * workers may be picked.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class InputReference(
    val name: String,
    val description: String = "",
    val required: Boolean = false,
    val acceptedWorkerTypes: Array<String> = [],
    val order: Int = Int.MAX_VALUE
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/IntParam.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre numérique entier (Int).
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @IntParam(
 *         name = "batch_size",
 *         description = "Number of images to process at once",
 *         defaultValue = 32,
 *         min = "1",
 *         max = "128",
 *         step = 1
 *     )
 *     val batchSize: Int = 32,
 *
 *     @IntParam(
 *         name = "worker_count",
 *         description = "Number of parallel workers",
 *         defaultValue = 4,
 *         min = "1",
 *         max = "16",
 *         step = 1
 *     )
 *     val workerCount: Int = 4
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param defaultValue Valeur par défaut
 * @param min Valeur minimale autorisée, sous forme de texte (default = "")
 * @param max Valeur maximale autorisée, sous forme de texte (default = "")
 * @param step Pas d'incrémentation du slider (default = 1)
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class IntParam(
    val name: String,
    val description: String = "",
    val defaultValue: Int = 0,
    val min: String = "",
    val max: String = "",
    val step: Int = 1,
    val order: Int = Int.MAX_VALUE
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/ListParam.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre de type liste.
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @ListParam(
 *         name = "allowed_extensions",
 *         description = "Allowed file extensions",
 *         minItems = 1,
 *         maxItems = 20,
 *         addButtonLabel = "Add Extension"
 *     )
 *     val allowedExtensions: List<String> = listOf("jpg", "jpeg", "mp4")
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param minItems Nombre minimum d'éléments requis
 * @param maxItems Nombre maximum d'éléments autorisés (-1 par défaut)
 * @param addButtonLabel Libellé du bouton d'ajout d'élément
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ListParam(
    val name: String,
    val description: String = "",
    val minItems: Int = 0,
    val maxItems: Int = -1,
    val addButtonLabel: String = "Add Item",
    val order: Int = Int.MAX_VALUE
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/OperationParam.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/** Names and describes a parameter of a [UIOperation] function. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class OperationParam(
    val name: String,
    val description: String = ""
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/OutputFolder.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Marks the property that holds an output folder path; [subfolderPattern] names the subfolder
 * created for each run.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class OutputFolder(
    val name: String,
    val description: String = "",
    val subfolderPattern: String = ""
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/ShowIf.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/** Shows the parameter only while [property] holds the value [equals]. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ShowIf(
    val property: String,
    val equals: String
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/StringParam.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre de type chaîne de caractères (String).
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @StringParam(
 *         name = "model_path",
 *         description = "Path to the trained model file",
 *         defaultValue = "models/default.pt",
 *         required = true
 *     )
 *     val modelPath: String = "models/default.pt",
 *
 *     @StringParam(
 *         name = "api_key",
 *         description = "Your API key",
 *         password = true,
 *         required = true
 *     )
 *     val apiKey: String = ""
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param defaultValue Valeur par défaut
 * @param multiline Afficher comme une zone de texte multiligne
 * @param placeholder Texte d'indication dans le champ
 * @param password Masquer la valeur (pour mots de passe, clés API)
 * @param required Paramètre obligatoire
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class StringParam(
    val name: String,
    val description: String = "",
    val defaultValue: String = "",
    val multiline: Boolean = false,
    val placeholder: String = "",
    val password: Boolean = false,
    val required: Boolean = false,
    val order: Int = Int.MAX_VALUE
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/UIOperation.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour marquer une méthode comme une opération UI du worker.
 *
 * Les opérations UI sont exposées dans l'interface de l'application hôte et permettent
 * aux utilisateurs d'interagir avec des fonctionnalités spéciales du worker.
 *
 * Exemples d'utilisation :
 * ```kotlin
 * class Worker : BaseWorker<Parameters>() {
 *
 *     @UIOperation(
 *         id = "select_images",
 *         label = "Select Images Folder",
 *         description = "Choose a folder containing input images",
 *         trigger = UIOperationTrigger.ON_FOLDER_SELECTED,
 *         displayResult = true,
 *         resultFormat = "{0} images selected"
 *     )
 *     fun selectImagesFolder(folder: File): Int {
 *         return folder.listFiles()?.size ?: 0
 *     }
 *
 *     @UIOperation(
 *         id = "preview_model",
 *         label = "Preview Model",
 *         description = "Preview the selected model architecture",
 *         trigger = UIOperationTrigger.ON_FILE_SELECTED,
 *         displayResult = true
 *     )
 *     fun previewModel(modelFile: File): String {
 *         return "Model: ${modelFile.name}, Size: ${modelFile.length() / 1024}KB"
 *     }
 * }
 * ```
 *
 * @param id Identifiant unique de l'opération
 * @param label Libellé affiché dans l'interface
 * @param description Description de l'opération (tooltip)
 * @param trigger Type de déclenchement de l'opération
 * @param displayResult Si true, le retour de la méthode sera affiché dans l'UI
 * @param resultFormat Format de l'affichage du résultat (default = "{0}")
 * @param icon Icône de l'opération (nom Material Icons)
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UIOperation(
    val id: String,
    val label: String,
    val description: String = "",
    val trigger: UIOperationTrigger = UIOperationTrigger.NONE,
    val displayResult: Boolean = false,
    val resultFormat: String = "{0}",
    val icon: String = ""
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/UIOperationTrigger.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Type de déclenchement d'une opération UI.
 */
enum class UIOperationTrigger {
    /**
     * L'opération est déclenchée quand l'utilisateur sélectionne un fichier.
     */
    ON_FILE_SELECTED,

    /**
     * L'opération est déclenchée quand l'utilisateur sélectionne un dossier.
     */
    ON_FOLDER_SELECTED,

    /**
     * L'opération est déclenchée quand un paramètre change.
     */
    ON_PARAMETER_CHANGE,

    /**
     * L'opération n'est déclenchée qu'à la demande de l'utilisateur.
     */
    MANUAL,

    /**
     * Opération sans déclenchement automatique.
     */
    NONE
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/WorkerInput.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputSourceKind

/**
 * Déclare explicitement une entrée attendue par le worker.
 *
 * Exemple d'usage :
 * ```kotlin
 * @WorkerPlugin(id = "roof-3d", name = "Roof 3D", description = "...")
 * @WorkerInput(
 *     id = "top",
 *     label = "Top Orthophoto",
 *     kind = ArtifactKind.FILE,
 *     cardinality = ArtifactCardinality.SINGLE,
 *     acceptedFormats = ["tif", "tiff", "png"]
 * )
 * @WorkerInput(
 *     id = "pcd",
 *     label = "Point Cloud",
 *     kind = ArtifactKind.FILE,
 *     cardinality = ArtifactCardinality.SINGLE,
 *     acceptedFormats = ["pcd", "ply"]
 * )
 * class Worker : BaseWorker<Parameters>()
 * ```
 *
 * @property id Identifiant de l'entrée
 * @property label Libellé affiché dans l'UI
 * @property description Description courte de l'entrée
 * @property kind Type d'entrée attendu
 * @property cardinality Cardinalité de l'entrée
 * @property acceptedFormats Extensions ou formats acceptés quand applicable
 * @property required Indique si l'entrée est obligatoire
 * @property requiredWhenParameter Nom du paramètre qui rend l'entrée obligatoire si sa valeur matche
 * @property requiredWhenEquals Valeur du paramètre qui déclenche l'obligation
 * @property allowedSources Sources autorisées dans l'UI
 */
@Repeatable
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WorkerInput(
    val id: String,
    val label: String,
    val description: String = "",
    val kind: ArtifactKind = ArtifactKind.FILE,
    val cardinality: ArtifactCardinality = ArtifactCardinality.MANY,
    val acceptedFormats: Array<String> = [],
    val required: Boolean = true,
    val requiredWhenParameter: String = "",
    val requiredWhenEquals: String = "",
    val allowedSources: Array<InputSourceKind> = [
        InputSourceKind.USER_FILE,
        InputSourceKind.USER_FOLDER,
        InputSourceKind.WORKER_OUTPUT,
        InputSourceKind.PINNED_ARTIFACT
    ]
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/WorkerOutput.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind

/**
 * Déclare explicitement une sortie exposée par le worker dans l'inventaire d'artefacts.
 *
 * Exemple d'usage :
 * ```kotlin
 * @WorkerPlugin(id = "roof-3d", name = "Roof 3D", description = "...")
 * @WorkerOutput(
 *     id = "roof_mesh",
 *     label = "Roof Mesh",
 *     cardinality = ArtifactCardinality.SINGLE,
 *     producedFormats = ["obj"]
 * )
 * @WorkerOutput(
 *     id = "roof_report",
 *     label = "Roof Report",
 *     cardinality = ArtifactCardinality.SINGLE,
 *     producedFormats = ["json"]
 * )
 * class Worker : BaseWorker<Parameters>()
 * ```
 *
 * @property id Identifiant de la sortie
 * @property label Libellé affiché dans l'UI
 * @property description Description courte de la sortie
 * @property kind Type d'artefact produit
 * @property cardinality Cardinalité de la sortie
 * @property producedFormats Extensions ou formats produits quand applicable
 * @property required Indique si la sortie doit obligatoirement exister après le run
 * @property path Chemin logique facultatif de la sortie
 */
@Repeatable
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WorkerOutput(
    val id: String,
    val label: String,
    val description: String = "",
    val kind: ArtifactKind = ArtifactKind.FILE,
    val cardinality: ArtifactCardinality = ArtifactCardinality.MANY,
    val producedFormats: Array<String> = [],
    val required: Boolean = true,
    val path: String = ""
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/annotations/WorkerPlugin.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour marquer une classe comme un worker plugin.
 *
 * Cette annotation doit être appliquée à la classe principale du worker.
 *
 * Exemple d'utilisation :
 * ```kotlin
 * @WorkerPlugin(
 *     id = "image-processor",
 *     name = "Image Processor",
 *     description = "Processes images using ML models",
 *     icon = "image_search",
 *     color = 0xFF2196F3
 * )
 * class Worker : BaseWorker<Parameters>() {
 *     // ...
 * }
 * ```
 *
 * @property id Identifiant unique du worker
 * @property name Nom affiché dans l'interface
 * @property description Description du worker
 * @property icon Nom de l'icône Material Icons (ex: "image_search", "analytics")
 * @property color Couleur au format ARGB (ex: 0xFF2196F3 pour bleu)
 * @property category Catégorie du worker (pour organisation dans l'UI)
 * @property usesDatastore Indique si le worker utilise un datastore
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WorkerPlugin(
    val id: String,
    val name: String,
    val description: String,
    val icon: String = "extension",
    val color: Long = 0xFF9E9E9EL,
    val category: String = "General",
    val usesDatastore: Boolean = false
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/DatastoreBatchResult.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * Pairs the number of parameter sets applied with the rows affected; the row count is a Long.
 */
data class DatastoreBatchResult(
    val parameterSetsApplied: Int,
    val rowsAffected: Long
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/DatastoreColumn.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * A column with no declared type has a null declaredType, so callers must handle null.
 */
data class DatastoreColumn(
    val index: Int,
    val name: String,
    val declaredType: String? = null
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/DatastoreMigration.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * Each migration has a version, SQL and description; allowDestructive stays false unless a caller
 * sets it.
 */
data class DatastoreMigration(
    val version: Int,
    val description: String,
    val sql: String,
    val allowDestructive: Boolean = false
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/DatastoreMigrationResult.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

data class DatastoreMigrationResult(
    val owner: String,
    val appliedVersions: List<Int>,
    val alreadyAppliedVersions: List<Int>,
    val currentVersion: Int,
    val schemaRevision: Long,
    val ownedTables: List<String>,
    val recoverySnapshotPath: String? = null
) {
    /**
     * True only when this run applied at least one migration; versions already applied don't
     * count.
     */
    val changed: Boolean get() = appliedVersions.isNotEmpty()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/DatastoreResult.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * The result of [ProjectDatastore.query]. Rows hold their cells by index; name-based accessors go
 * through the lookup rule of [DatastoreRow.value].
 */
data class DatastoreResult(
    val columns: List<DatastoreColumn>,
    val rows: List<DatastoreRow>,
    val truncated: Boolean,
    val returnedBytes: Long,
) {
    val rowCount: Int get() = rows.size

    val isEmpty: Boolean get() = rows.isEmpty()

    companion object {
        // Shared empty result: no columns or rows, zero bytes, and not truncated.
        val EMPTY = DatastoreResult(emptyList(), emptyList(), truncated = false, returnedBytes = 0)
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/DatastoreRow.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * One result row. The typed extractors coerce leniently between the types a value may arrive as,
 * e.g. a number given as a string.
 */
class DatastoreRow(
    val columns: List<DatastoreColumn>,
    private val values: List<Any?>,
) {
    /**
     * Every column needs a cell, so a row never holds more or fewer values than its columns.
     */
    init {
        if (columns.size != values.size) {
            throw IllegalArgumentException(
                "DatastoreRow needs one value per column (${columns.size} columns, ${values.size} values)"
            )
        }
    }

    val size: Int get() = values.size

    /** Raw access by column index. */
    operator fun get(index: Int): Any? = values[index]

    /**
     * The indexes of the columns named [column], compared case-insensitively; more than one when
     * the name is ambiguous.
     */
    fun indexes(column: String): List<Int> =
        columns.filter { it.name.equals(column, ignoreCase = true) }.map { it.index }

    /**
     * Throws column_not_found when nothing matches, and ambiguous_column when several columns
     * match, e.g. 'id' and 'ID'.
     */
    fun value(column: String): Any? {
        val matches = indexes(column)
        return when {
            matches.isEmpty() -> throw ProjectDatastoreException(
                "column_not_found",
                "No column named '$column'. Available: ${columns.joinToString { it.name }}"
            )
            matches.size > 1 -> throw ProjectDatastoreException(
                "ambiguous_column",
                "Column '$column' appears ${matches.size} times at indexes $matches. " +
                    "Use an alias in the SELECT, or read it by index."
            )
            else -> values[matches.single()]
        }
    }

    fun isNull(column: String): Boolean = value(column) == null

    fun string(column: String): String? = when (val v = value(column)) {
        null -> null
        is String -> v
        is ByteArray -> v.toString(Charsets.UTF_8)
        else -> v.toString()
    }

    /**
     * A decimal string such as "1.5" gives null, while a Double 1.5 is truncated to 1.
     */
    fun long(column: String): Long? = when (val v = value(column)) {
        null -> null
        is Long -> v
        is Int -> v.toLong()
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

    fun double(column: String): Double? = when (val v = value(column)) {
        null -> null
        is Double -> v
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    /**
     * Any nonzero integer is true; the string "true" gives null because it is read through long.
     */
    fun boolean(column: String): Boolean? = long(column)?.let { it != 0L }

    /**
     * Numbers give null here rather than the bytes of their text.
     */
    fun bytes(column: String): ByteArray? = when (val v = value(column)) {
        null -> null
        is ByteArray -> v
        is String -> v.toByteArray(Charsets.UTF_8)
        else -> null
    }

    /** Every cell in column order. */
    fun values(): List<Any?> = values

    override fun toString(): String = "DatastoreRow(${columns.size} columns)"
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/DatastoreStreamSummary.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/** Summary of a streamed query. */
data class DatastoreStreamSummary(
    val rowsVisited: Long,
    val returnedBytes: Long,
    val truncated: Boolean,
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/ProjectDatastore.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * SQL access to the project's datastore, with its key-value stores.
 */
interface ProjectDatastore {
    suspend fun query(
        sql: String,
        params: List<Any?> = emptyList(),
        maxRows: Int = 10_000,
    ): DatastoreResult

    /**
     * Hands rows to block one at a time; its default cap is 25 times that of query.
     */
    suspend fun forEachRow(
        sql: String,
        params: List<Any?> = emptyList(),
        maxRows: Int = 250_000,
        block: suspend (DatastoreRow) -> Unit,
    ): DatastoreStreamSummary

    suspend fun execute(sql: String, params: List<Any?> = emptyList()): Long

    suspend fun executeBatch(sql: String, parameterSets: List<List<Any?>>): DatastoreBatchResult

    suspend fun <T> transaction(block: suspend ProjectDatastoreTx.() -> T): T

    suspend fun migrate(migrations: Array<DatastoreMigration>): DatastoreMigrationResult

    val kv: ProjectKvStore
    /**
     * Null by default, so implementations without this store need not override it.
     */
    val itemKv: ProjectKvStore? get() = null
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/ProjectDatastoreException.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * Thrown by [ProjectDatastore] operations that cannot be serviced.
 *
 * [code] is machine-readable.
 */
class ProjectDatastoreException(
    /** Machine-readable code (a `CODE_*` constant below). */
    val code: String,
    message: String,
    /** Optional recovery steps surfaced to the user. */
    val nextActions: List<String> = emptyList(),
    /** Hint that the caller may retry once the cause clears. */
    val retriable: Boolean = false,
    /** For `executeBatch` bind-set failures: the failing parameter-set index. */
    val failedParameterSetIndex: Int? = null,
    /** When known, the offset in the SQL text that the failure points at. */
    val position: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Puts the machine-readable code beside the message, so logs show both without reading fields.
     */
    override fun toString(): String = "ProjectDatastoreException($code): $message"

    companion object {
        /**
         * Every member of the sentinel datastore and sentinel KV store throws with this code.
         */
        const val CODE_UNAVAILABLE = "unavailable"
        const val CODE_UNDECLARED_CAPABILITY = "undeclared_capability"
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/ProjectDatastoreTx.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * Transaction-scoped Project DB access. See [ProjectDatastore.transaction].
 */
interface ProjectDatastoreTx {
    /**
     * The default cap is 10,000 rows, far below the 250,000 default of forEachRow, which suits
     * larger reads.
     */
    suspend fun query(sql: String, params: List<Any?> = emptyList(), maxRows: Int = 10_000): DatastoreResult

    /**
     * Runs [sql] and hands each resulting row to [block], reading at most [maxRows] rows (250k by default).
     */
    suspend fun forEachRow(
        sql: String,
        params: List<Any?> = emptyList(),
        maxRows: Int = 250_000,
        block: suspend (DatastoreRow) -> Unit,
    ): DatastoreStreamSummary

    suspend fun execute(sql: String, params: List<Any?> = emptyList()): Long
    suspend fun executeBatch(sql: String, parameterSets: List<List<Any?>>): DatastoreBatchResult
    /**
     * KV access reached through the transaction handle instead of the datastore's own store.
     */
    val kv: ProjectKvStore
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/ProjectKvStore.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * A small key-value store scoped under a [namespace]. Values are opaque text; the worker owns the encoding
 * (serialize a typed value to a string and deserialize on read).
 */
interface ProjectKvStore {
    val namespace: String
    /**
     * Returns text only; callers decode it into their own types.
     */
    suspend fun get(key: String): String?
    suspend fun put(key: String, value: String)
    suspend fun delete(key: String)

    /** A view of the KV store addressed at [namespace]. */
    fun shared(namespace: String): ProjectKvStore
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/UnavailableProjectDatastore.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * Sentinel [ProjectDatastore] used when no real datastore is provided.
 *
 * Every operation throws [ProjectDatastoreException] with [ProjectDatastoreException.CODE_UNAVAILABLE].
 */
object UnavailableProjectDatastore : ProjectDatastore {
    /**
     * Reading kv does not throw; only calls on the returned store do.
     */
    override val kv: ProjectKvStore = UnavailableProjectKvStore

    /**
     * The Nothing return type lets every override use this as an expression body, whatever type it
     * declares.
     */
    private fun unavailable(): Nothing =
        throw ProjectDatastoreException(
            code = ProjectDatastoreException.CODE_UNAVAILABLE,
            message = MESSAGE,
            nextActions =
                listOf(
                    "Run the worker through Nordhaven rather than constructing an ExecutionContext by hand.",
                    "In a unit test, supply a fake ProjectDatastore instead of the default sentinel.",
                ),
        )

    override suspend fun query(sql: String, params: List<Any?>, maxRows: Int): DatastoreResult = unavailable()

    override suspend fun forEachRow(
        sql: String,
        params: List<Any?>,
        maxRows: Int,
        block: suspend (DatastoreRow) -> Unit,
    ): DatastoreStreamSummary = unavailable()

    override suspend fun execute(sql: String, params: List<Any?>): Long = unavailable()

    override suspend fun executeBatch(
        sql: String,
        parameterSets: List<List<Any?>>,
    ): DatastoreBatchResult = unavailable()

    /**
     * Throws before block is ever invoked, so no part of the transaction body runs.
     */
    override suspend fun <T> transaction(block: suspend (ProjectDatastoreTx) -> T): T = unavailable()

    override suspend fun migrate(migrations: Array<DatastoreMigration>): DatastoreMigrationResult = unavailable()

    private const val MESSAGE =
        "Project DB is not available in this execution context. " +
            "It is provided by Nordhaven when a workflow or worker test runs a worker that declares usesDatastore = true."
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/datastore/UnavailableProjectKvStore.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.datastore

/**
 * Paired sentinel for [UnavailableProjectDatastore]'s KV side; throws on every operation.
 */
object UnavailableProjectKvStore : ProjectKvStore {
    /**
     * Unlike every other member, this getter returns a fixed name instead of throwing.
     */
    override val namespace: String
        get() = "unavailable"

    /**
     * No nextActions are given here, so the list is left empty.
     */
    private fun unavailable(): Nothing =
        throw ProjectDatastoreException(
            code = ProjectDatastoreException.CODE_UNAVAILABLE,
            message = "Project DB is not available in this execution context.",
        )

    override suspend fun get(key: String): String? = unavailable()

    override suspend fun put(key: String, value: String) = unavailable()

    override suspend fun delete(key: String) = unavailable()

    /**
     * Throws when the view is requested, rather than returning a view that fails later.
     */
    override fun shared(namespace: String): ProjectKvStore = unavailable()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ArtifactCardinality.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Cardinality of an artifact: one ([SINGLE]) or many ([MANY]).
 */
@Serializable
enum class ArtifactCardinality { SINGLE, MANY }

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ArtifactFormat.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Machine format identifier for an artifact kind.
 */
@Serializable
public data class ArtifactFormat(
    val id: String,
    val extensions: List<String> = emptyList(),
    val schema: String? = null,
    val displayName: String? = null,
) {
    public companion object {
        public const val ANY_ID: String = "*/*"

        /**
         * Returns a new instance on each call; data-class equality still matches it against any
         * other wildcard with no extensions or schema.
         */
        public fun any(): ArtifactFormat = ArtifactFormat(
            id = ANY_ID,
            displayName = "Any format",
        )
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ArtifactKind.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/** Output packaging of an artifact: a single file or a folder. */
@Serializable
public enum class ArtifactKind {
    /**
     * Serialized by constant name, so renaming a constant breaks compatibility with values already
     * stored or exchanged.
     */
    FILE,
    FOLDER,
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ArtifactSource.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
sealed class ArtifactSource {
    @Serializable data class WorkerOutput(val ref: OutputPortRef) : ArtifactSource()
    @Serializable data class PinnedArtifact(val ref: PinnedArtifactRef) : ArtifactSource()
    @Serializable data class UserPath(val path: String) : ArtifactSource()
    @Serializable data object Runtime : ArtifactSource()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/InputBinding.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Where an input gets its value from: files, folders, outputs of other
 * workers, pinned artifacts, or any combination of them ([Mixed]).
 */
@Serializable
sealed class InputBinding {
    /**
     * One or more files the user picked directly, by path.
     */
    @Serializable
    data class UserFiles(val paths: List<String>) : InputBinding()

    /**
     * Whole folders the user picked, by path.
     */
    @Serializable
    data class UserFolders(val paths: List<String>) : InputBinding()

    /**
     * Outputs of other workers, referenced by [OutputPortRef].
     */
    @Serializable
    data class WorkerOutputs(val refs: List<OutputPortRef>) : InputBinding()

    /** Saved artifacts, referenced by [PinnedArtifactRef]. */
    @Serializable
    data class PinnedArtifacts(val refs: List<PinnedArtifactRef>) : InputBinding()

    /**
     * Any combination of the above for one input; each part defaults to empty.
     */
    @Serializable
    data class Mixed(
        val userFiles: List<String> = emptyList(),
        val userFolders: List<String> = emptyList(),
        val workerOutputs: List<OutputPortRef> = emptyList(),
        val pinnedArtifacts: List<PinnedArtifactRef> = emptyList(),
    ) : InputBinding()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/InputRequirementCondition.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
public data class InputRequirementCondition(
    val parameter: String,
    val equals: String,
) {
    init {
        require(parameter.isNotBlank()) { "Input requirement parameter must not be blank" }
    }

    /**
     * A missing key never matches.
     */
    public fun matches(parameters: Map<String, Any>): Boolean {
        val actual = parameters[parameter] ?: return false
        return valuesEqual(actual, equals)
    }

    /**
     * Numbers compare by value, so 1 matches "1.00"; an unparseable expected value never matches.
     * Booleans need exactly "true" or "false".
     */
    private fun valuesEqual(actual: Any, expected: String): Boolean = when (actual) {
        is Boolean -> expected.toBooleanStrictOrNull() == actual
        is Number -> runCatching { BigDecimal(actual.toString()).compareTo(BigDecimal(expected.trim())) == 0 }.getOrDefault(false)
        is Enum<*> -> actual.name == expected
        else -> actual.toString() == expected
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/InputSourceKind.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks stored data.
 */
@Serializable
public enum class InputSourceKind {
    USER_FILE,
    USER_FOLDER,
    WORKER_OUTPUT,
    PINNED_ARTIFACT,
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ItemFailurePolicy.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name; renaming CONTINUE or STOP breaks stored data.
 */
@Serializable
public enum class ItemFailurePolicy {
    CONTINUE,
    STOP,
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/OutputPortRef.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; renaming either breaks decoding existing data.
 */
@Serializable
public data class OutputPortRef(
    val workerId: String,
    val outputPortId: String,
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ParameterMapSerializer.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Writes a worker's parameter map (strings, numbers, booleans, enums, lists and maps of them) as a
 * JSON object, and reads it back with whole numbers as Int (Long when too large) and decimals as Double.
 */
object ParameterMapSerializer : KSerializer<Map<String, Any>> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Map<String, Any>) {
        val json = encoder as? JsonEncoder ?: throw SerializationException("Parameters can only be written as JSON")
        json.encodeJsonElement(JsonObject(value.mapValues { toJson(it.value) }))
    }

    override fun deserialize(decoder: Decoder): Map<String, Any> {
        val json = decoder as? JsonDecoder ?: throw SerializationException("Parameters can only be read from JSON")
        val element = json.decodeJsonElement() as? JsonObject ?: throw SerializationException("Parameters must be a JSON object")
        return element.mapNotNull { (key, value) -> fromJson(value)?.let { key to it } }.toMap()
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Enum<*> -> JsonPrimitive(value.name)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    private fun fromJson(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull
            element.intOrNull != null -> element.intOrNull
            element.longOrNull != null -> element.longOrNull
            else -> element.doubleOrNull ?: element.content
        }
        is JsonArray -> element.mapNotNull { fromJson(it) }
        is JsonObject -> element.mapNotNull { (key, value) -> fromJson(value)?.let { key to it } }.toMap()
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/PinnedArtifactRef.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/** Names one saved (pinned) output artifact: the run, worker and output port it came from. */
@Serializable
data class PinnedArtifactRef(
    val runId: String,
    val workerId: String,
    val outputPortId: String,
    val artifactManifestId: String,
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ResolvedArtifact.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import java.io.File
import kotlinx.serialization.Serializable

/** Runtime-resolved, path-bearing artifact reference. **/
@Serializable
data class ResolvedArtifact(
    /** Runtime-local path that may be opened by file APIs. **/
    val path: String,
    /** Artifact semantic classification for this resolved value. **/
    val kind: ArtifactKind,
    /** File format descriptor for file-backed artifacts. **/
    val format: ArtifactFormat? = null,
    /** Indicates how this artifact was provided. **/
    val source: ArtifactSource = ArtifactSource.Runtime,
) {
    /**
     * Convenience accessor for path-based file APIs.
     */
    fun asFile(): File = File(path)
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ResolvedInputPort.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Resolved inputs for one input port.
 * **/
@Serializable
data class ResolvedInputPort(
    /** Runtime port identifier for this resolved input. **/
    val portId: String,
    /** Ordered resolved artifact payloads for this input port. **/
    val artifacts: List<ResolvedArtifact> = emptyList(),
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/ResolvedWorkerInputs.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import java.io.File
import kotlinx.serialization.Serializable

/**
 * Entradas resolvidas do worker, indexadas por porta.
 *
 * Convenção: porta ausente não aparece aqui — `files(portId)` / `folders(portId)`
 * devolvem listas vazias para ela.
 */
@Serializable
data class ResolvedWorkerInputs(
    val ports: Map<String, ResolvedInputPort> = emptyMap(),
) {
    fun artifacts(portId: String): List<ResolvedArtifact> = ports[portId]?.artifacts.orEmpty()

    fun files(portId: String): List<File> =
        artifacts(portId).filter { it.kind == ArtifactKind.FILE }.map { it.asFile() }

    fun folders(portId: String): List<File> =
        artifacts(portId).filter { it.kind == ArtifactKind.FOLDER }.map { it.asFile() }

    /**
     * True for a port present with no artifacts, which artifacts() cannot tell apart from an
     * absent port.
     */
    fun hasPort(portId: String): Boolean = portId in ports

    /**
     * False whenever any port exists, even if every port has an empty artifact list.
     */
    val isEmpty: Boolean get() = ports.isEmpty()

    companion object {
        val EMPTY = ResolvedWorkerInputs()
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerActivitySnapshot.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * A missing updatedAt is filled with the current clock time, both at construction and when
 * decoding omits it.
 */
@Serializable
public data class WorkerActivitySnapshot(
    val status: WorkerActivityStatus = WorkerActivityStatus.UNAVAILABLE,
    val startedAt: Long? = null,
    val lastActivityAt: Long? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val byteCount: Long = 0,
    val eventCount: Long = 0,
    val lastSource: WorkerActivitySource? = null,
    val message: String? = null,
    val silenceWarningSeconds: Long? = null,
    val stallTimeoutSeconds: Long? = null,
    val totalTimeoutSeconds: Long? = null,
    val byteTotal: Long? = null,
    val eventTotal: Long? = null,
    val itemTotal: Long? = null,
) {
    val isAvailable: Boolean
        get() = status != WorkerActivityStatus.UNAVAILABLE

    /**
     * STALLED counts as terminal here, alongside completed, failed and cancelled.
     */
    val isTerminal: Boolean
        get() = status in setOf(
            WorkerActivityStatus.STALLED,
            WorkerActivityStatus.COMPLETED,
            WorkerActivityStatus.FAILED,
            WorkerActivityStatus.CANCELLED,
        )
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerActivitySource.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a value breaks exchanged data.
 */
@Serializable
enum class WorkerActivitySource {
    WORKER,
    STDOUT,
    STDERR,
    STDIN,
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerActivityStatus.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Encoded by name; renaming or removing a constant breaks existing payloads.
 */
@Serializable
enum class WorkerActivityStatus {
    UNAVAILABLE,
    ACTIVE,
    SILENT,
    STALLED,
    COMPLETED,
    FAILED,
    CANCELLED,
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerConfig.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

// -- Aggregate config --

@Serializable
data class WorkerConfig @JvmOverloads constructor(
    /**
     * Folder where this worker's output lands. Required.
     */
    val outputFolderName: String,
    @Serializable(ParameterMapSerializer::class)
    val parameters: Map<String, Any> = emptyMap(),
    val executionPolicy: WorkerExecutionPolicy = WorkerExecutionPolicy(),
    val itemization: WorkerItemization = WorkerItemization(),
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerExecutionPolicy.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkerExecutionPolicy(
    val silenceWarningSeconds: Long? = null,
    val stallTimeoutMode: WorkerTimeoutOverrideMode = WorkerTimeoutOverrideMode.INHERIT,
    val stallTimeoutSeconds: Long = 600,
    val totalTimeoutMode: WorkerTimeoutOverrideMode = WorkerTimeoutOverrideMode.INHERIT,
    val totalTimeoutSeconds: Long = 7_200
) {
    /**
     * These checks keep every CUSTOM result positive.
     */
    init {
        require(silenceWarningSeconds == null || silenceWarningSeconds > 0L) { "silenceWarningSeconds must be positive." }
        require(stallTimeoutSeconds > 0L) { "stallTimeoutSeconds must be positive." }
        require(totalTimeoutSeconds > 0L) { "totalTimeoutSeconds must be positive." }
    }

    fun resolveStallTimeout(requestedSeconds: Long?): Long? = resolve(stallTimeoutMode, stallTimeoutSeconds, requestedSeconds)

    fun resolveTotalTimeout(requestedSeconds: Long?): Long? = resolve(totalTimeoutMode, totalTimeoutSeconds, requestedSeconds)

    fun resolveSilenceWarning(
        requestedSeconds: Long?,
        resolvedStallSeconds: Long?
    ): Long? {
        // The policy's own warning overrides the requested one.
        val configured = silenceWarningSeconds ?: requestedSeconds
        val warning = configured?.takeIf { it > 0L } ?: return null
        // Caps the warning at the resolved stall timeout, so 900 with a 600 stall gives 600; a
        // null stall leaves the warning unchanged.
        return resolvedStallSeconds?.let(warning::coerceAtMost) ?: warning
    }

    private fun resolve(
        mode: WorkerTimeoutOverrideMode,
        customSeconds: Long,
        requestedSeconds: Long?
    ): Long? = when (mode) {
        // A null, zero or negative requested value yields null, meaning no timeout.
        WorkerTimeoutOverrideMode.INHERIT -> requestedSeconds?.takeIf { it > 0L }
        WorkerTimeoutOverrideMode.CUSTOM -> customSeconds.coerceAtLeast(1L)
        WorkerTimeoutOverrideMode.DISABLED -> null
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerInputPort.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkerInputPort(
    val id: String,
    val label: String,
    val description: String? = null,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val acceptedFormats: List<ArtifactFormat> = listOf(ArtifactFormat.any()),
    val required: Boolean = true,
    val requiredWhen: InputRequirementCondition? = null,
    val allowedSources: Set<InputSourceKind> = setOf(
        InputSourceKind.USER_FILE,
        InputSourceKind.USER_FOLDER,
        InputSourceKind.WORKER_OUTPUT,
        InputSourceKind.PINNED_ARTIFACT,
    ),
) {
    /**
     * When requiredWhen is set, its match alone decides and required is ignored; required applies
     * only when no condition is given.
     */
    fun isRequired(parameters: Map<String, Any>): Boolean {
        return requiredWhen?.matches(parameters) ?: required
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerItemization.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Itemization block declares how a worker executes across multiple inputs.
 */
@Serializable
data class WorkerItemization(
    val mode: WorkerItemizationMode = WorkerItemizationMode.BATCH,
    val iteratedInputPortId: String? = null,
    val concurrency: Int = DEFAULT_CONCURRENCY,
    val minimumStartIntervalMs: Long = DEFAULT_MINIMUM_START_INTERVAL_MS,
    val onItemFailure: ItemFailurePolicy = ItemFailurePolicy.CONTINUE,
    val maxItems: Int = DEFAULT_MAX_ITEMS,
    val overallTimeoutSeconds: Long = DEFAULT_OVERALL_TIMEOUT_SECONDS,
) {
    /**
     * Out-of-range values throw IllegalArgumentException at construction, so no instance ever
     * holds them.
     */
    init {
        require(concurrency in MIN_CONCURRENCY..MAX_CONCURRENCY) {
            "itemization.concurrency must be between $MIN_CONCURRENCY and $MAX_CONCURRENCY (was $concurrency)."
        }
        // Zero is allowed, while maxItems and the timeout must be at least 1.
        require(minimumStartIntervalMs in 0..MAX_MINIMUM_START_INTERVAL_MS) {
            "itemization.minimumStartIntervalMs must be between 0 and $MAX_MINIMUM_START_INTERVAL_MS (was $minimumStartIntervalMs)."
        }
        require(maxItems in 1..MAX_ITEMS_CEILING) {
            "itemization.maxItems must be between 1 and $MAX_ITEMS_CEILING (was $maxItems)."
        }
        require(overallTimeoutSeconds in 1..MAX_OVERALL_TIMEOUT_SECONDS) {
            "itemization.overallTimeoutSeconds must be between 1 and $MAX_OVERALL_TIMEOUT_SECONDS (was $overallTimeoutSeconds)."
        }
    }

    /**
     * Any mode other than BATCH counts as per-item, including modes added later.
     */
    val isPerItem: Boolean
        get() = mode != WorkerItemizationMode.BATCH

    companion object {
        /**
         * Built from the defaults, so each default must stay inside its range or this throws.
         */
        val BATCH = WorkerItemization()
        const val MIN_CONCURRENCY = 1
        const val MAX_CONCURRENCY = 16
        const val DEFAULT_CONCURRENCY = 2
        /**
         * One hour, 3,600,000 ms.
         */
        const val MAX_MINIMUM_START_INTERVAL_MS = 60 * 60 * 1000L
        const val DEFAULT_MINIMUM_START_INTERVAL_MS = 0L
        const val MAX_ITEMS_CEILING = 10_000
        const val DEFAULT_MAX_ITEMS = 1_000
        const val LARGE_FAN_OUT_ACKNOWLEDGEMENT_THRESHOLD = 500
        /**
         * One day, 86,400 s.
         */
        const val MAX_OVERALL_TIMEOUT_SECONDS = 24 * 60 * 60L
        const val DEFAULT_OVERALL_TIMEOUT_SECONDS = 2 * 60 * 60L
        const val MAX_DISPLAY_KEY_LENGTH = 40
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerItemizationMode.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant changes its serialized value.
 */
@Serializable
enum class WorkerItemizationMode {
    BATCH,
    PER_ITEM,
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerOutputPort.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Input may leave out defaulted properties, and decoding then fills in the defaults below.
 */
@Serializable
data class WorkerOutputPort(
    val id: String,
    val label: String,
    val description: String? = null,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val producedFormats: List<ArtifactFormat> = listOf(ArtifactFormat.any()),
    val required: Boolean = true,
    val path: String = "",
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerStatus.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming an entry changes its encoded form.
 */
@Serializable
enum class WorkerStatus {
    IDLE,
    RUNNING,
    COMPLETED,
    PARTIAL_SUCCESS,
    FAILED,
    CANCELLED,
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerTimeoutOverrideMode.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Entries encode as their names, so renaming one changes the serialized value.
 */
@Serializable
enum class WorkerTimeoutOverrideMode {
    INHERIT,
    CUSTOM,
    DISABLED
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/domain/WorkerTypes.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.domain

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/interfaces/ActivityReporter.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.interfaces

import com.quameren.workerplugin.sdk.domain.WorkerActivitySource

/** Reports real activity (bytes, events, items) of long work that runs outside a managed process. */
interface ActivityReporter {
    fun start(message: String? = null, byteTotal: Long? = null, eventTotal: Long? = null, itemTotal: Long? = null)

    fun recordActivity(
        byteDelta: Long = 0,
        eventDelta: Long = 0,
        source: WorkerActivitySource = WorkerActivitySource.WORKER,
        message: String? = null,
    )

    fun markSilent(message: String? = null)

    fun markStalled(message: String)

    fun complete(message: String? = null)

    fun fail(message: String)

    fun cancel(message: String? = null)
}

/** The reporter of a host that shows no activity: every call is ignored. */
object UnavailableActivityReporter : ActivityReporter {
    override fun start(message: String?, byteTotal: Long?, eventTotal: Long?, itemTotal: Long?) = Unit
    override fun recordActivity(byteDelta: Long, eventDelta: Long, source: WorkerActivitySource, message: String?) = Unit
    override fun markSilent(message: String?) = Unit
    override fun markStalled(message: String) = Unit
    override fun complete(message: String?) = Unit
    override fun fail(message: String) = Unit
    override fun cancel(message: String?) = Unit
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/interfaces/EventBus.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.interfaces

import com.quameren.workerplugin.sdk.WorkflowEvent
import kotlinx.coroutines.flow.Flow

/** Lets a worker emit workflow events and watch the events of the run. */
interface EventBus {
    suspend fun emit(event: WorkflowEvent)

    fun events(): Flow<WorkflowEvent>

    fun <T : WorkflowEvent> eventsOfType(type: Class<T>): Flow<T>
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/interfaces/ProgressReporter.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.interfaces

/** Reports a worker's progress to the host. */
interface ProgressReporter {
    suspend fun reportProgress(current: Int, total: Int, message: String? = null)

    suspend fun reportIndeterminate(message: String)

    suspend fun complete()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/interfaces/StateManager.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.interfaces

import java.io.File

/** Tracks which files a worker has already processed. */
interface StateManager {
    suspend fun markFileProcessed(workerId: String, file: File)

    suspend fun isFileProcessed(workerId: String, file: File): Boolean

    suspend fun getProcessedFiles(workerId: String): List<File>

    suspend fun clearWorker(workerId: String)

    suspend fun clearAll()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/interfaces/WorkerPluginLogger.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.interfaces

/** Logs a worker's messages to the host's UI. */
interface WorkerPluginLogger {
    enum class Level { DEBUG, INFO, WARNING, ERROR }

    fun log(level: Level, message: String, throwable: Throwable? = null)

    fun debug(message: String) = log(Level.DEBUG, message, null)

    fun info(message: String) = log(Level.INFO, message, null)

    fun warning(message: String, throwable: Throwable? = null) = log(Level.WARNING, message, throwable)

    fun error(message: String, throwable: Throwable? = null) = log(Level.ERROR, message, throwable)
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/interfaces/WorkerPluginSettings.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.interfaces

/** Persistent key-value settings of one worker plug-in. */
interface WorkerPluginSettings {
    val pluginId: String

    fun putString(key: String, value: String)
    fun getString(key: String, default: String = ""): String
    fun putInt(key: String, value: Int)
    fun getInt(key: String, default: Int = 0): Int
    fun putLong(key: String, value: Long)
    fun getLong(key: String, default: Long = 0L): Long
    fun putFloat(key: String, value: Float)
    fun getFloat(key: String, default: Float = 0f): Float
    fun putDouble(key: String, value: Double)
    fun getDouble(key: String, default: Double = 0.0): Double
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, default: Boolean = false): Boolean
    fun hasKey(key: String): Boolean
    fun remove(key: String)
    fun clear()
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessException.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

/** A managed process that failed to start, timed out or stalled. */
open class ManagedProcessException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessRequest.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

import java.io.File

/**
 * The default display name is the executable's last path segment, so a command starting
 * "/usr/bin/git" shows as "git".
 */
data class ManagedProcessRequest(
    val command: List<String>,
    val displayName: String = command.firstOrNull()?.substringAfterLast(File.separatorChar) ?: "managed process",
    val workingDirectory: File? = null,
    val environment: Map<String, String> = emptyMap(),
    val inheritEnvironment: Boolean = true,
    val stdin: ByteArray? = null,
    val closeStdin: Boolean = true,
    val timeoutSeconds: Long? = null,
    val stallTimeoutSeconds: Long? = null,
    val silenceWarningSeconds: Long? = null,
    val maxCapturedBytesPerStream: Int = 1048576,
    val stdoutCaptureFile: File? = null,
    val stderrCaptureFile: File? = null,
    val onLine: suspend (ManagedProcessStream, String) -> Unit = { _, _ -> },
) {
    // Zero capture bytes is allowed; each timeout may be null but, when given, must be at least
    // one second.
    init {
        require(command.isNotEmpty()) { "Managed process command must not be empty." }
        require(command.first().isNotBlank()) { "Managed process executable must not be blank." }
        require(maxCapturedBytesPerStream >= 0) { "maxCapturedBytesPerStream must be non-negative." }
        timeoutSeconds?.let { require(it > 0) { "timeoutSeconds must be positive." } }
        stallTimeoutSeconds?.let { require(it > 0) { "stallTimeoutSeconds must be positive." } }
        silenceWarningSeconds?.let { require(it > 0) { "silenceWarningSeconds must be positive." } }
    }
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessResult.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

import kotlin.text.Charsets

/**
 * durationMs defaults to completedAt minus startedAt, so 1500 and 1000 give 500.
 */
data class ManagedProcessResult(
    val exitCode: Int,
    val stdout: ByteArray,
    val stderr: ByteArray,
    val stdoutTruncated: Boolean,
    val stderrTruncated: Boolean,
    val stdoutBytes: Long,
    val stderrBytes: Long,
    val eventCount: Long,
    val startedAt: Long,
    val completedAt: Long,
    val durationMs: Long = completedAt - startedAt,
) {
    fun stdoutText(): String = stdout.toString(Charsets.UTF_8)
    fun stderrText(): String = stderr.toString(Charsets.UTF_8)
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessRunner.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

/**
 * run is a suspend function, so callers must invoke it from a coroutine or another suspend
 * function.
 */
interface ManagedProcessRunner {
    suspend fun run(request: ManagedProcessRequest): ManagedProcessResult
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessStalledException.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

/**
 * Keeps the stall limit in seconds as a number, apart from the message text.
 */
class ManagedProcessStalledException(
    val stallTimeoutSeconds: Long,
    message: String,
) : ManagedProcessException(message)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessStartException.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

/**
 * Keeps the underlying failure as cause, which the timeout and stall exceptions do not carry.
 */
class ManagedProcessStartException(
    message: String,
    cause: Throwable,
) : ManagedProcessException(message, cause)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessStream.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

/**
 * Only two constants, so a when over this enum needs just these branches.
 */
enum class ManagedProcessStream {
    STDOUT,
    STDERR,
}

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessTimeoutException.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

/**
 * Keeps the timeout limit in seconds as a number, apart from the message text.
 */
class ManagedProcessTimeoutException(
    val timeoutSeconds: Long,
    message: String,
) : ManagedProcessException(message)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/ManagedProcessUnavailableException.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

/**
 * Extends IllegalStateException, not ManagedProcessException, so handlers catching only that type
 * miss it.
 */
class ManagedProcessUnavailableException : IllegalStateException(
    "Managed process execution is unavailable in this host. Update Ipek before running this worker."
)

// ═══════════════════════════════════════════════════════════════
// com/quameren/workerplugin/sdk/runtime/UnavailableManagedProcessRunner.kt
// ═══════════════════════════════════════════════════════════════
package com.quameren.workerplugin.sdk.runtime

/**
 * Every run call throws ManagedProcessUnavailableException; no process starts and no result
 * returns.
 */
object UnavailableManagedProcessRunner : ManagedProcessRunner {
    override suspend fun run(request: ManagedProcessRequest): ManagedProcessResult {
        throw ManagedProcessUnavailableException()
    }
}

