package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.services.BuildScriptGenerator
import com.quameren.desktop.data.services.WorkerSdkProvider
import com.quameren.desktop.data.services.WorkerToolchain
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.core.HostPlatform
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildRunner
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.workerplugin.sdk.WorkerExecutor
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * auditLog can be assigned after construction. When auditLog is null, auditing is skipped.
 */
class IpekMcpWorkerSourceService(
    private val sourceManager: WorkerPluginSourceManager,
    private val packageManager: WorkerPluginPackageManager,
    private val workerPluginManager: WorkerPluginManager,
    auditLog: IpekMcpAuditLog? = null,
    private val analyticsTracker: AnalyticsTracker = NoopAnalytics,
    private val workerInspector: IpekMcpWorkerInspector,
    // True when no active run holds the worker, so a new version may be installed over it.
    private val builderReadiness: (String) -> Boolean = { true },
    private val workerTestSupport: IpekMcpWorkerTestSupport? = null,
    // True while a worker test runs for the given plugin id.
    private val workerTestSelector: (String) -> Boolean = { false },
    private val firstWorkflowsLoader: suspend () -> List<Workflow> = { emptyList() },
) {
    // callTool reads this property when each call finishes, so an assignment made later applies to
    // every call that completes after it.
    var auditLog: IpekMcpAuditLog? = auditLog

    @Serializable
    data class WorkerSourceFileRead(
        val sourceId: String,
        val path: String,
        val size: Long,
        val encoding: String,
        val lineEnding: String,
        val content: String,
    )

    @Serializable
    data class IpekMcpWorkerCatalogEntry(
        val id: String,
        val name: String,
        val version: String,
        val description: String,
        val category: String,
        val sourcePath: String,
        val installed: Boolean,
        val expected: Boolean,
        val primary: Boolean,
        val buildBacked: Boolean,
        val commands: List<String>,
        val executionLockKey: String? = null,
    )

    /**
     * Runs a worker source tool by name. Returns null for unknown tools; failures other than
     * cancellation are turned into error results, and non read-only calls are written to the audit log.
     */
    internal suspend fun callTool(
        toolName: String,
        arguments: JsonObject,
        agentSurface: String,
    ): IpekMcpWorkerSourceToolCallResult? = withContext(Dispatchers.IO) {
        /**
         * A name missing from toolDefinitions returns null before any handler runs and before
         * auditing. The definition found here later decides whether the call is audited and
         * whether it is flagged destructive.
         */
        val definition = toolDefinitionsByName[toolName] ?: return@withContext null
        /**
         * Only the Throwable catch below turns a failure into a result. A handler that returns
         * normally, even with ok=false, passes through unchanged.
         */
        val callResult = try {
            // Every name in workerSourceToolDefinitions has a branch here, so the else branch is
            // reached only if a definition is added without a handler. Handlers that return a
            // tool-call wrapper are unwrapped with .result, so every branch yields an
            // IpekMcpWorkerSourceResult. Duplicate, uninstall and fixture deletion run under
            // mutationMutex, so two of them never overlap within one instance; builds, installs
            // and file writes do not take the mutex.
            val result = when (toolName) {
                "list_worker_catalog" -> listWorkerCatalog(arguments)
                "get_worker_metadata" -> getWorkerMetadata(arguments)
                "create_worker_source" -> createWorkerSource(arguments)
                "delete_worker_source" -> deleteWorkerSource(arguments)
                "list_worker_sources" -> listWorkerSources(arguments).result
                "get_worker_source" -> getWorkerSource(arguments).result
                "read_worker_source_file" -> readWorkerSourceFile(arguments).result
                "write_worker_source_file" -> writeWorkerSourceFile(arguments)
                "patch_worker_source_file" -> patchWorkerSourceFile(arguments)
                "preview_worker_source_ui" -> previewWorkerSourceUi(arguments).result
                "get_worker_build_status" -> getWorkerBuildStatus(arguments)
                "build_worker" -> buildWorker(arguments)
                "install_worker_version" -> installWorkerVersion(arguments)
                "diagnose_worker_build" -> diagnoseWorkerBuild(arguments)
                "read_installed_worker_code" -> readInstalledWorkerCode(arguments)
                "duplicate_worker" -> mutationMutex.withLock { duplicateWorker(arguments) }
                "uninstall_worker_package" -> mutationMutex.withLock { uninstallWorkerPackage(arguments) }
                "test_worker" -> requireWorkerTestSupport().testWorker(arguments, agentSurface)
                "get_worker_tests" -> requireWorkerTestSupport().getWorkerTests(arguments)
                "delete_worker_fixture" -> mutationMutex.withLock {
                    requireWorkerTestSupport().deleteWorkerFixture(arguments)
                }
                "stop_worker_test" -> requireWorkerTestSupport().stopWorkerTest(arguments)
                "check_worker_build_environment" -> checkWorkerBuildEnvironment()
                "list_worker_tasks" -> listWorkerTasks(arguments)
                "get_worker_task" -> getWorkerTask(arguments)
                else -> throw IpekMcpWorkerSourceException("Unsupported worker source tool: $toolName")
            }
            // isError mirrors the handler's own ok flag, so a handler can report a failure such as
            // NotImplemented, delete_failed or worker_in_use without throwing.
            IpekMcpWorkerSourceToolCallResult(result, isError = !result.ok)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the Throwable catch below can swallow it, so a
            // cancelled caller stops here instead of receiving an error result.
            throw e
        } catch (e: Throwable) {
            // failureResult keeps the error code and context fields of an
            // IpekMcpWorkerSourceException; any other exception becomes a tool_error result with a
            // redacted message.
            IpekMcpWorkerSourceToolCallResult(failureResult(e, toolName), isError = true)
        }
        /**
         * Mutating tools are audited whether or not they succeed. Since tool() defaults readOnly
         * to true, only definitions passed readOnly = false are audited, such as
         * create_worker_source, build_worker and test_worker.
         */
        if (!definition.readOnlyHint) {
            // The audited subject falls back from the result's sourceId, to its pluginId, to the
            // raw sourceId argument. A call that failed before resolving a source therefore still
            // records the id the caller sent.
            auditLog?.record(
                toolName,
                null,
                callResult.result.sourceId
                    ?: callResult.result.pluginId
                    ?: safeStringArg(arguments, "sourceId"),
                definition.destructiveHint,
                callResult.result.ok,
                callResult.result.errorCode,
                callResult.result.message,
            )
        }
        /**
         * The wrapper is the withContext block's value. Handlers run on the IO dispatcher because
         * they read files, walk folders and start processes.
         */
        callResult
    }

    // sourceEntry throws source_not_found for an unknown id. Passing the entry to createResult
    // fills the result's file list, with one hash per editable file.
    internal suspend fun getWorkerSource(arguments: JsonObject): IpekMcpWorkerSourceToolCallResult {
        val sourceId = requireStringArg(arguments, "sourceId")
        return IpekMcpWorkerSourceToolCallResult(
            createResult(
                action = "get_worker_source",
                sourceId = sourceId,
                source = sourceEntry(sourceId),
            ),
            isError = false,
        )
    }

    internal suspend fun previewWorkerSourceUi(arguments: JsonObject): IpekMcpWorkerSourceToolCallResult {
        // A sourceId that is given but unknown makes sourceEntry throw, so the first message below
        // appears only when no sourceId is sent at all.
        val entry = arguments.stringArg("sourceId")?.let(::sourceEntry)
        val message = if (entry == null) {
            "Worker UI preview is not available with the installed runtime. Use the coordinator MCP test tools for source readiness and task evidence."
        } else {
            "Worker UI preview was not run. Source ${entry.sourceId} is available; use test_worker when coordinator worker_automation is registered."
        }
        // The preview never runs. The result is always ok=false with NotImplemented and carries
        // whatever source identity could be resolved.
        val result = createResult(
            action = "preview_worker_source_ui",
            sourceId = entry?.sourceId,
            pluginId = entry?.pluginId,
            sourcePath = entry?.sourcePath,
            ok = false,
            errorCode = "NotImplemented",
            message = message,
            source = entry,
        )
        return IpekMcpWorkerSourceToolCallResult(result, isError = true)
    }

    // Build, install, duplicate and uninstall are tracked as tasks so a client can poll them.
    private val mutationMutex = Mutex()
    // SupervisorJob keeps one failing build from cancelling sibling builds. The scope is not tied
    // to the calling coroutine, so a build keeps running after callTool has returned its task id.
    private val taskScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Maps a task id to its latest summary. startTask adds entries and updateTask replaces them,
    // and nothing here removes them, so task listings and the build guards see every task created
    // since this instance was constructed.
    private val tasks = ConcurrentHashMap<String, IpekMcpWorkerTaskSummary>()
    // Holds the Job of each running build by task id; finishTask removes the entry once the task
    // reaches a terminal status.
    private val taskJobs = ConcurrentHashMap<String, Job>()
    // Keyed by plugin id, so only the most recent build's combined output and error are kept for
    // each plugin. diagnoseWorkerBuild reads this map, and it is held in memory only.
    private val buildLogs = ConcurrentHashMap<String, String>()
    // Applied to text that leaves this class, such as file contents, display names, error messages
    // and build logs, while hashes are always computed from the unredacted text.
    private val redactor = com.quameren.desktop.redaction.Redactor()
    // ignoreUnknownKeys lets sourceEntry decode a metadata.json that has fields
    // WorkerPluginMetadata does not declare.
    private val metadataJson = Json { ignoreUnknownKeys = true }

    // Gradle, JDK and SDK lookups are function objects so the build path reads them at call time.
    internal val gradleRunner: suspend (File) -> IpekMcpGradleBuildResult = GradleBuildRunner()
    // Invoked once for each check_worker_build_environment call.
    internal val jdkCheck: () -> IpekMcpJdkCheck = DefaultJdkCheckProvider()
    // May throw when no SDK is found. checkWorkerBuildEnvironment wraps the call in runCatching,
    // while in buildWorker the throw lands in the job's Throwable catch and fails the task.
    internal val pluginSdkPath: () -> String = PluginSdkPathProvider()

    // sourceId is the folder name and pluginId comes from metadata.json, so the two can differ.
    // sourcePath is a display label relative to the sources root, while folder is the real
    // location.
    private data class SourceEntry(
        val sourceId: String,
        val pluginId: String,
        val sourcePath: String,
        val folder: File,
        val metadata: WorkerPluginMetadata,
    )

    // Built once for each instance; listTools returns this list, and the map below lets callTool
    // find a definition by name.
    val toolDefinitions: List<IpekMcpToolDefinition> = workerSourceToolDefinitions()
    private val toolDefinitionsByName = toolDefinitions.associateBy { it.name }

    fun listTools(): List<IpekMcpToolDefinition> = toolDefinitions

    // Lists one resource for each source the manager reports. The URI embeds workerPluginId
    // without percent-encoding, and readResource passes that segment to sourceEntry as a source
    // id.
    suspend fun listResources(): List<IpekMcpResourceDefinition> =
        sourceManager.listPlugins().map { metadata ->
            IpekMcpResourceDefinition(
                uri = "ipek://worker-source/${metadata.workerPluginId}/files",
                name = "Worker source: ${metadata.displayName}",
                description = "Files of the editable worker source ${metadata.workerPluginId}.",
            )
        }

    /**
     * Answers ipek://worker-source/{id}/files, /file/{path}, /preview/code, /preview/ui, /tasks and
     * ipek://worker-task/{id}; any other URI returns null.
     */
    suspend fun readResource(uri: String): IpekMcpWorkerSourceResourceResult? {
        // Task URIs are checked first, and the task id is taken verbatim from the rest of the URI
        // without percent-decoding.
        if (uri.startsWith("ipek://worker-task/")) {
            val taskId = uri.removePrefix("ipek://worker-task/")
            // callOrFailure turns a missing task into an error result, so the resource read
            // returns text rather than throwing.
            return IpekMcpWorkerSourceResourceResult(uri, callOrFailure("get_worker_task") { getWorkerTask(argsOf("taskId" to taskId)) }.asText())
        }
        // Any URI outside both prefixes yields null, as does an unknown view further down.
        if (!uri.startsWith("ipek://worker-source/")) return null
        val rest = uri.removePrefix("ipek://worker-source/")
        // The template asks for percent-encoded segments; '+' stays a plus, as in a URI path.
        val decode = { text: String -> URLDecoder.decode(text.replace("+", "%2B"), Charsets.UTF_8) }
        // Everything before the first slash is the source id; for example,
        // "demo/file/src/main/kotlin/Plugin.kt" gives the source id "demo" and the view
        // "file/src/main/kotlin/Plugin.kt".
        val sourceId = decode(rest.substringBefore('/'))
        // With no slash after the id, the view is empty, which falls to the else branch and
        // returns null.
        val view = rest.substringAfter('/', "")
        val result = when {
            // The label passed to callOrFailure only appears in generic failure messages; the
            // handler called here is getWorkerSource.
            view == "files" -> callOrFailure("list_worker_sources") { getWorkerSource(argsOf("sourceId" to sourceId)).result }
            view.startsWith("file/") -> callOrFailure("read_worker_source_file") {
                // The file path is decoded separately, and resolveSourceFile then applies the
                // usual rules, so an encoded "..%2F" is still refused.
                readWorkerSourceFile(argsOf("sourceId" to sourceId, "path" to decode(view.removePrefix("file/")))).result
            }
            view == "preview/code" -> callOrFailure("read_worker_source_file") {
                // A fixed path to Plugin.kt, so this view is the same as a file view for that
                // path.
                readWorkerSourceFile(argsOf("sourceId" to sourceId, "path" to PluginSourcePath)).result
            }
            view == "preview/ui" -> callOrFailure("preview_worker_source_ui") { previewWorkerSourceUi(argsOf("sourceId" to sourceId)).result }
            // listWorkerTasks compares this value with each task's pluginId, so the listed tasks
            // are those whose plugin id equals the decoded segment.
            view == "tasks" -> callOrFailure("list_worker_tasks") { listWorkerTasks(argsOf("sourceId" to sourceId)) }
            else -> return null
        }
        return IpekMcpWorkerSourceResourceResult(uri, result.asText())
    }

    // Uses the same error mapping as callTool, but without the definition lookup or auditing.
    // readResource relies on it so that resource reads report failures as text.
    private suspend fun callOrFailure(toolName: String, block: suspend () -> IpekMcpWorkerSourceResult): IpekMcpWorkerSourceToolCallResult =
        try {
            val result = block()
            IpekMcpWorkerSourceToolCallResult(result, isError = !result.ok)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            IpekMcpWorkerSourceToolCallResult(failureResult(e, toolName), isError = true)
        }

    // Wraps each value as a string primitive, so resource reads go through the same argument
    // parsing as tool calls.
    private fun argsOf(vararg pairs: Pair<String, String>): JsonObject =
        JsonObject(pairs.associate { (key, value) -> key to JsonPrimitive(value) })

    // ---- Catalog -------------------------------------------------------------------------------

    internal suspend fun listWorkerCatalog(arguments: JsonObject): IpekMcpWorkerSourceResult {
        // offset defaults to 0 and limit to 50 when absent or not an integer; any further bounds
        // are left to the inspector.
        val page = workerInspector.listCatalog(
            query = arguments.stringArg("query"),
            offset = arguments.intArg("offset") ?: 0,
            limit = arguments.intArg("limit") ?: 50,
        )
        // With a page of 50 out of 120 workers, for example, the message reads "50 of 120
        // worker(s) listed.", and the page fields are added by copy.
        return createResult(
            action = "list_worker_catalog",
            message = "${page.workers.size} of ${page.total} worker(s) listed.",
        ).copy(
            catalogWorkers = page.workers,
            catalogTotal = page.total,
            catalogOffset = page.offset,
            catalogNextOffset = page.nextOffset,
        )
    }

    internal suspend fun getWorkerMetadata(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val workerId = requireStringArg(arguments, "workerId")
        // An installed version loads on demand, so its contract is read from the registered type.
        workerPluginManager.getOrLoadPlugin(workerId, arguments.intArg("versionNumber"))
        // Both lookups receive the same optional versionNumber, which is null when it is absent or
        // not an integer. The result of the load call above is discarded, and a null contract
        // becomes worker_not_found.
        val contract = workerInspector.getWorkerContract(workerId, arguments.intArg("versionNumber"))
            ?: throw IpekMcpWorkerSourceException("No installed or registered worker matches '$workerId'.", "worker_not_found")
        return createResult(
            action = "get_worker_metadata",
            pluginId = contract.pluginId,
            message = "Loaded the contract of ${contract.pluginId}.",
        ).copy(workerContract = contract)
    }

    // ---- Sources -------------------------------------------------------------------------------

    internal suspend fun listWorkerSources(arguments: JsonObject): IpekMcpWorkerSourceToolCallResult {
        // The query is trimmed and lowercased, and a blank query matches every source. For
        // example, "  PDF " becomes "pdf", which matches an id or display name containing "pdf" in
        // any case.
        val query = arguments.stringArg("query")?.trim()?.lowercase().orEmpty()
        // Each match is summarized by sourceSummary, which checks the folder for files and reads
        // the package's versions.
        val sources = sourceManager.listPlugins()
            .filter { query.isBlank() || it.workerPluginId.lowercase().contains(query) || it.displayName.lowercase().contains(query) }
            .map { metadata -> sourceSummary(metadata) }
        val result = createResult(action = "list_worker_sources", message = "${sources.size} worker source(s).").copy(sources = sources)
        return IpekMcpWorkerSourceToolCallResult(result, isError = false)
    }

    internal suspend fun createWorkerSource(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val displayName = requireStringArg(arguments, "displayName")
        val description = arguments.stringArg("description").orEmpty()
        // A blank pluginId counts as absent, and the id is then derived from displayName.
        val requestedId = arguments.stringArg("pluginId")?.takeIf { it.isNotBlank() }
        val sanitizedId = sourceManager.sanitizePluginId(requestedId ?: displayName)
        // Checked after sanitizing, so a name that sanitizes to nothing fails with
        // invalid_argument before anything is created.
        if (sanitizedId.isBlank()) {
            throw IpekMcpWorkerSourceException("A worker source needs a name with at least one letter or number.", "invalid_argument")
        }
        // The existence check runs before creation, so a clash reports source_exists with the
        // sanitized id.
        if (sourceManager.sourceFolderOrNull(sanitizedId)?.exists() == true) {
            throw IpekMcpWorkerSourceException("Worker source '$sanitizedId' already exists.", "source_exists", sanitizedId)
        }
        val created = sourceManager.createPluginFromGenerated(sanitizedId, displayName, description)
        // Later steps use the id from the created metadata, not sanitizedId.
        val pluginId = created.metadata.workerPluginId
        // The starter code and build script are used only when the caller sends none;
        // savePluginCode then writes whichever code applies over the generated files.
        val pluginCode = arguments.stringArg("pluginCode") ?: defaultPluginCode(pluginId, displayName, description)
        val buildGradleCode = arguments.stringArg("buildGradleCode") ?: defaultBuildGradleCode(pluginId)
        sourceManager.savePluginCode(pluginId, pluginCode, buildGradleCode)
        // The entry is re-read from disk, so the result reflects what was actually written.
        val entry = sourceEntry(pluginId)
        return createResult(
            action = "create_worker_source",
            message = "Created worker source '$pluginId'. Edit $PluginSourcePath, then build_worker.",
            source = entry,
        ).copy(files = sourceFiles(entry.folder), nextActions = listOf("read_worker_source_file", "write_worker_source_file", "build_worker"))
    }

    internal suspend fun deleteWorkerSource(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val entry = sourceEntry(requireStringArg(arguments, "sourceId"))
        // The checks run in order: the source must resolve, confirmDelete must be true, and no
        // worker test may be running for the plugin. Only then is anything deleted.
        if (arguments.booleanArg("confirmDelete") != true) {
            throw IpekMcpWorkerSourceException("delete_worker_source requires confirmDelete=true.", "confirmation_required", entry.sourceId)
        }
        if (workerTestSelector(entry.pluginId)) {
            throw IpekMcpWorkerSourceException("A worker test is running for ${entry.pluginId}; stop it first.", "test_running", entry.sourceId)
        }
        // A false return becomes ok=false with delete_failed, which callTool reports with isError
        // set.
        val deleted = sourceManager.deletePlugin(entry.pluginId)
        return createResult(
            action = "delete_worker_source",
            ok = deleted,
            errorCode = "delete_failed".takeIf { !deleted },
            message = if (deleted) "Deleted worker source '${entry.sourceId}'. Installed versions stay installed." else "Worker source '${entry.sourceId}' could not be deleted.",
            sourceId = entry.sourceId,
            pluginId = entry.pluginId,
        )
    }

    internal suspend fun readWorkerSourceFile(arguments: JsonObject): IpekMcpWorkerSourceToolCallResult {
        val entry = sourceEntry(requireStringArg(arguments, "sourceId"))
        val path = requireStringArg(arguments, "path")
        // resolveSourceFile refuses disallowed paths with path_not_allowed before the existence
        // check below.
        val file = resolveSourceFile(entry, path)
        if (!file.isFile) {
            throw IpekMcpWorkerSourceException("No file '$path' in worker source ${entry.sourceId}.", "file_not_found", entry.sourceId, path)
        }
        val text = file.readText()
        // The offsets below apply to the redacted text, while contentHash is taken from the
        // original text.
        val redacted = redactor.redact(text)
        // Worked example with a redacted length of 150000 and no paging arguments: offset 0,
        // maxChars 60000, end 60000 and nextOffset 60000. A second call from 60000 ends at 120000,
        // and a call from 120000 ends at 150000 with nextOffset null. An offset past the end is
        // clamped to the length and returns empty content.
        val offset = (arguments.intArg("offsetChars") ?: 0).coerceIn(0, redacted.length)
        // Values outside 1..200000 are clamped, so 0 becomes 1 and 500000 becomes 200000.
        val maxChars = (arguments.intArg("maxChars") ?: 60_000).coerceIn(1, 200_000)
        val end = (offset + maxChars).coerceAtMost(redacted.length)
        // nextOffset is non-null exactly when characters remain, which also sets contentTruncated.
        val nextOffset = end.takeIf { it < redacted.length }
        // The message counts the original text's characters, while the totals below count the
        // redacted text.
        val result = createResult(
            action = "read_worker_source_file",
            message = "Read $path (${text.length} chars).",
            source = entry,
        ).copy(
            path = path,
            content = redacted.substring(offset, end),
            contentHash = text.sha256(),
            contentRedacted = redacted != text,
            contentTruncated = nextOffset != null,
            contentOffsetChars = offset,
            contentReturnedChars = end - offset,
            contentTotalChars = redacted.length,
            contentNextOffsetChars = nextOffset,
        )
        // Path, hash and paging fields are added by copy on top of createResult's source identity
        // and file list.
        return IpekMcpWorkerSourceToolCallResult(result, isError = false)
    }

    internal suspend fun writeWorkerSourceFile(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val entry = sourceEntry(requireStringArg(arguments, "sourceId"))
        val path = requireStringArg(arguments, "path")
        // stringArg rather than requireStringArg is used here, so empty content is accepted and
        // writes an empty file.
        val content = arguments.stringArg("content")
            ?: throw IpekMcpWorkerSourceException("write_worker_source_file requires content.", "invalid_argument", entry.sourceId, path)
        val file = resolveSourceFile(entry, path)
        // actualHash throws path_not_allowed when the path names something other than a file, such
        // as a directory.
        val current = actualHash(file, path, entry.sourceId)
        val expected = arguments.stringArg("expectedHash")
        // An existing file is only replaced when the caller names the hash it read.
        if (current != "absent" && expected != current) {
            throw IpekMcpWorkerSourceException(
                "The file changed or expectedHash is missing. Read $path again and pass its contentHash as expectedHash.",
                "hash_mismatch", entry.sourceId, path,
            )
        }
        writeSourceFile(file, content)
        // The returned contentHash is the hash of the written content, so it can be passed as
        // expectedHash for the next edit.
        return createResult(
            action = "write_worker_source_file",
            message = "Wrote $path (${content.length} chars).",
            source = entry,
        ).copy(path = path, contentHash = content.sha256(), expectedHash = expected, nextActions = listOf("build_worker"))
    }

    internal suspend fun patchWorkerSourceFile(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val entry = sourceEntry(requireStringArg(arguments, "sourceId"))
        val path = requireStringArg(arguments, "path")
        val file = resolveSourceFile(entry, path)
        if (!file.isFile) {
            throw IpekMcpWorkerSourceException("No file '$path' in worker source ${entry.sourceId}.", "file_not_found", entry.sourceId, path)
        }
        // Unlike a whole-file write, a patch always requires expectedHash.
        val expected = requireStringArg(arguments, "expectedHash")
        val current = actualHash(file, path, entry.sourceId)
        if (expected != current) {
            throw IpekMcpWorkerSourceException("The file changed since it was read. Read $path again.", "hash_mismatch", entry.sourceId, path)
        }
        val edits = arguments["edits"] as? JsonArray
            ?: throw IpekMcpWorkerSourceException("patch_worker_source_file requires edits.", "invalid_argument", entry.sourceId, path)
        var text = file.readText()
        // Edits apply in order to the running text, so each one sees the results of the edits
        // before it. Any failing edit throws before writeSourceFile runs, so the file is either
        // fully patched or left untouched.
        edits.forEachIndexed { index, element ->
            val edit = element as? JsonObject
                ?: throw IpekMcpWorkerSourceException("Edit $index is not an object.", "invalid_argument", entry.sourceId, path, index)
            val oldText = edit.stringArg("find")
            val newText = edit.stringArg("replace")
            // find must be non-empty, while replace may be empty, which deletes the matched text.
            if (oldText.isNullOrEmpty() || newText == null) {
                throw IpekMcpWorkerSourceException("Edit $index needs find and replace.", "invalid_argument", entry.sourceId, path, index)
            }
            // Counts literal, non-overlapping matches; for example, "aa" in "aaaa" counts 2.
            val matches = Regex(Regex.escape(oldText)).findAll(text).count()
            val replaceAll = edit.booleanArg("replaceAll") == true
            // If find occurs three times and replaceAll is not set, the edit fails with
            // edit_not_applied, and the result carries the edit's index and a match count of 3.
            if (matches == 0 || (matches > 1 && !replaceAll)) {
                throw IpekMcpWorkerSourceException(
                    if (matches == 0) "Edit $index: find was not found." else "Edit $index: find matches $matches places; make it unique or set replaceAll=true.",
                    "edit_not_applied", entry.sourceId, path, index, matches,
                )
            }
            // Both replace and replaceFirst take literal strings here, so regex symbols in find or
            // replace have no special meaning.
            text = if (replaceAll) text.replace(oldText, newText) else text.replaceFirst(oldText, newText)
        }
        writeSourceFile(file, text)
        return createResult(
            action = "patch_worker_source_file",
            message = "Applied ${edits.size} edit(s) to $path.",
            source = entry,
        ).copy(path = path, contentHash = text.sha256(), expectedHash = expected, appliedEdits = edits.size, nextActions = listOf("build_worker"))
    }

    // ---- Build, install and tasks --------------------------------------------------------------

    internal suspend fun getWorkerBuildStatus(arguments: JsonObject): IpekMcpWorkerSourceResult {
        // pluginIdArg accepts a sourceId, pluginId or workerId, and a sourceId takes precedence.
        val pluginId = pluginIdArg(arguments)
        val versions = versionSummaries(pluginId)
        // Only tasks held in memory count here, so builds started by an earlier instance are not
        // reported.
        val running = tasks.values.filter { it.pluginId == pluginId && !it.terminal }
        // versionSummaries sorts by version number in ascending order, so the last entry is the
        // highest version.
        val latest = versions.lastOrNull()
        return createResult(
            action = "get_worker_build_status",
            pluginId = pluginId,
            message = when {
                // A running task is reported before any version facts.
                running.isNotEmpty() -> "A ${running.first().operation} task is running for $pluginId."
                latest == null -> "$pluginId has no built or draft version yet."
                else -> "Latest version of $pluginId: ${latest.versionLabel} (${latest.status})."
            },
        ).copy(versions = versions, tasks = running)
    }

    internal suspend fun buildWorker(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val entry = sourceEntry(requireStringArg(arguments, "sourceId"))
        // Refuses a second build while a non-terminal build task exists for the same plugin; tasks
        // for other plugins do not block.
        tasks.values.firstOrNull { it.pluginId == entry.pluginId && it.operation == "build" && !it.terminal }?.let { running ->
            throw IpekMcpWorkerSourceException("A build is already running for ${entry.pluginId} (task ${running.taskId}).", "build_in_progress", entry.sourceId)
        }
        val source = sourceManager.loadPlugin(entry.pluginId)
        // A missing source, or one without Plugin.kt, fails with source_incomplete before any task
        // is created.
        val pluginCode = source?.workerPluginCode
            ?: throw IpekMcpWorkerSourceException("Worker source ${entry.sourceId} has no $PluginSourcePath.", "source_incomplete", entry.sourceId, PluginSourcePath)
        val buildGradleCode = source.buildGradleCode ?: defaultBuildGradleCode(entry.pluginId)
        // A blank or absent changelog becomes "Built through MCP".
        val changelog = arguments.stringArg("changelog").orEmpty().ifBlank { "Built through MCP" }
        // The task is registered before the launch, so its id can be returned at once and the
        // duplicate-build guard sees it.
        val task = startTask("build", entry, "Building ${entry.pluginId}.")
        taskJobs[task.taskId] = taskScope.launch {
            // Each build gets its own temporary directory, which the finally block deletes
            // whatever the outcome.
            val buildDir = Files.createTempDirectory("ipek-worker-build").toFile()
            // Stays null until a draft exists, so the failure paths mark a version as failed only
            // if one was actually drafted.
            var draftVersion: Int? = null
            try {
                // versionNumber = null leaves the choice of number to the package manager.
                val version = packageManager.createDraftVersion(
                    workerPluginId = entry.pluginId,
                    workerPluginName = entry.metadata.displayName,
                    workerPluginCode = pluginCode,
                    buildGradleCode = buildGradleCode,
                    changelog = changelog,
                    versionNumber = null,
                    readme = sourceReadme(source),
                )
                draftVersion = version.versionNumber
                // The version label is recorded as soon as it is known, so clients polling the
                // task see it while the build is still running.
                updateTask(task.taskId) { it.copy(versionNumber = version.versionNumber, versionLabel = "v${version.versionNumber}") }
                sourceManager.copyGradleWrapper(entry.pluginId)
                // The Gradle wrapper is first copied into the source folder, and the whole folder
                // is then copied into the temporary directory, so Gradle's outputs land outside
                // the source.
                entry.folder.copyRecursively(buildDir, overwrite = true)
                // The copied build script is replaced by a generated one for this version;
                // backslashes in the SDK path are written as forward slashes.
                File(buildDir, "build.gradle.kts").writeText(
                    com.quameren.desktop.ui.screens.workerdesigner.BuildPipelineUtils.generateBuildGradle(
                        entry.pluginId,
                        entry.metadata.displayName,
                        pluginCode,
                        buildGradleCode,
                        pluginSdkPath().replace("\\", "/"),
                        "v${version.versionNumber}",
                    ),
                )
                val build = withContext(Dispatchers.IO, GradleBuildJob(this@IpekMcpWorkerSourceService, buildDir))
                // Both streams are stored whether the build succeeds or fails, replacing the
                // plugin's previous log.
                buildLogs[entry.pluginId] = build.output + "\n" + build.error
                // listFiles returns null when build/libs is missing, which leaves jar null. Jars
                // whose names contain "sources" are skipped, and the first remaining jar is taken.
                val jar = File(buildDir, "build/libs").listFiles { f -> f.extension == "jar" && !f.name.contains("sources") }?.firstOrNull()
                // A failed build, or a successful build with no jar, marks the draft as failed.
                // The task's error is the last 2000 characters of stderr, or "No jar was
                // produced." when stderr is blank.
                if (!build.success || jar == null) {
                    packageManager.markVersionBuildFailed(entry.pluginId, version.versionNumber, build.error.ifBlank { build.output })
                    finishTask(task.taskId, "failed", "Build of ${entry.pluginId} v${version.versionNumber} failed.", build.error.takeLast(2_000).ifBlank { "No jar was produced." })
                    return@launch
                }
                // Registers the jar as the drafted version's built artifact, together with the
                // code and changelog it was built from.
                packageManager.addBuiltJar(
                    workerPluginId = entry.pluginId,
                    workerPluginName = entry.metadata.displayName,
                    versionNumber = version.versionNumber,
                    builtJarFile = jar,
                    workerPluginCode = pluginCode,
                    buildGradleCode = buildGradleCode,
                    changelog = changelog,
                    buildOutput = build.output,
                    readme = sourceReadme(source),
                )
                finishTask(task.taskId, "succeeded", "Built ${entry.pluginId} v${version.versionNumber}. Install it with install_worker_version.", null)
            } catch (e: CancellationException) {
                // NonCancellable lets the suspending call run while the coroutine is being
                // cancelled, and runCatching stops a failure there from replacing the
                // CancellationException.
                draftVersion?.let { v ->
                    withContext(NonCancellable) {
                        runCatching { packageManager.markVersionBuildFailed(entry.pluginId, v, "Build was cancelled.") }
                    }
                }
                finishTask(task.taskId, "cancelled", "Build of ${entry.pluginId} was cancelled.", null)
                // Rethrown after the task is marked cancelled, so the job completes as cancelled.
                throw e
            } catch (e: Throwable) {
                // Any other failure, including an exception from createDraftVersion, ends with a
                // failed task; a draft is marked only if one was created.
                draftVersion?.let { v ->
                    runCatching { packageManager.markVersionBuildFailed(entry.pluginId, v, e.message ?: e::class.simpleName.orEmpty()) }
                }
                finishTask(task.taskId, "failed", "Build of ${entry.pluginId} failed.", e.message ?: e::class.simpleName)
            } finally {
                buildDir.deleteRecursively()
            }
        }
        // The task is read back from the map after the launch, so it may already show updates made
        // by the running job.
        return createResult(
            action = "build_worker",
            message = "Started building ${entry.pluginId} (task ${task.taskId}). Poll get_worker_task.",
            source = entry,
        ).copy(task = tasks[task.taskId], nextActions = listOf("get_worker_task", "diagnose_worker_build"))
    }

    internal suspend fun installWorkerVersion(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val pluginId = pluginIdArg(arguments)
        // An explicit versionNumber wins; otherwise the highest BUILT version is used, and no
        // built version at all fails with version_not_built.
        val versionNumber = arguments.intArg("versionNumber") ?: latestBuiltVersion(pluginId)
            ?: throw IpekMcpWorkerSourceException("$pluginId has no built version to install.", "version_not_built")
        val runtimeId = WorkerVersionKey.runtimeId(pluginId, versionNumber)
        // The busy check runs before anything is loaded, so a worker held by a running workflow is
        // left untouched.
        if (!builderReadiness(runtimeId)) {
            throw IpekMcpWorkerSourceException("A running workflow uses $pluginId; install after it finishes.", "worker_busy")
        }
        // Success and AlreadyLoaded become results, while an SDK mismatch or a load failure
        // throws, and callTool turns the exception into an error result with incompatible_sdk or
        // install_failed.
        val (status, message) = when (val loaded = workerPluginManager.replacePackageVersion(pluginId, versionNumber)) {
            is WorkerPluginLoadResult.Success -> "installed" to "Installed $pluginId v$versionNumber."
            is WorkerPluginLoadResult.AlreadyLoaded -> "already_installed" to "$pluginId v$versionNumber was already installed."
            is WorkerPluginLoadResult.IncompatibleSdk ->
                throw IpekMcpWorkerSourceException("$pluginId needs SDK ${loaded.requiredSdk}; this app has ${loaded.currentSdk}.", "incompatible_sdk")
            is WorkerPluginLoadResult.Failure ->
                throw IpekMcpWorkerSourceException("Loading $pluginId v$versionNumber failed: ${loaded.message}", "install_failed")
        }
        return createResult(action = "install_worker_version", pluginId = pluginId, message = message).copy(
            install = IpekMcpWorkerInstallSummary(pluginId, versionNumber, runtimeId, status, message),
        )
    }

    internal suspend fun diagnoseWorkerBuild(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val pluginId = pluginIdArg(arguments)
        // Empty when no build of this plugin ran in this instance.
        val log = buildLogs[pluginId].orEmpty()
        // The most recent build task for the plugin, chosen by creation time, whatever its status.
        val lastBuild = tasks.values.filter { it.pluginId == pluginId && it.operation == "build" }.maxByOrNull { it.createdAt }
        // Hints come from the whole log, not only from the tail. The lines kept start with "e: "
        // or contain "error:", are trimmed and redacted, and duplicates are removed.
        val hints = log.lines().filter { it.startsWith("e: ") || it.contains("error:") }.map { redactor.redact(it.trim()) }.distinct()
        // sourceSummary reports the line count of the current editable Plugin.kt, which may differ
        // from the code of the last build.
        val code = sourceManager.loadPlugin(pluginId)?.workerPluginCode
        return createResult(
            action = "diagnose_worker_build",
            pluginId = pluginId,
            message = if (lastBuild == null) "No build of $pluginId ran in this session." else "Last build of $pluginId: ${lastBuild.status}.",
        ).copy(
            diagnostics = IpekMcpWorkerBuildDiagnostics(
                versionNumber = lastBuild?.versionNumber,
                status = lastBuild?.status,
                buildLogTail = redactor.redact(log.takeLast(4_000)),
                compilerHints = hints,
                sourceSummary = code?.let { "$PluginSourcePath: ${it.lines().size} lines" }.orEmpty(),
            ),
        )
    }

    internal suspend fun readInstalledWorkerCode(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val pluginId = pluginIdArg(arguments)
        // Uses the same fallback as install: an explicit version, otherwise the highest BUILT
        // version.
        val versionNumber = arguments.intArg("versionNumber") ?: latestBuiltVersion(pluginId)
            ?: throw IpekMcpWorkerSourceException("$pluginId has no built version.", "version_not_built")
        val source = packageManager.readVersionSource(pluginId, versionNumber)
        val pluginCode = redactor.redact(source.pluginCode)
        val buildGradle = redactor.redact(source.buildGradleCode)
        return createResult(
            action = "read_installed_worker_code",
            pluginId = pluginId,
            message = "Read the code of $pluginId v$versionNumber.",
        ).copy(
            installedCode = IpekMcpInstalledWorkerCode(
                pluginId = pluginId,
                versionNumber = versionNumber,
                displayName = source.manifest.displayName,
                description = source.manifest.description.orEmpty(),
                pluginCode = pluginCode,
                buildGradleCode = buildGradle,
                contentHash = source.pluginCode.sha256(),
                redacted = pluginCode != source.pluginCode || buildGradle != source.buildGradleCode,
            ),
            content = pluginCode,
        )
    }

    internal suspend fun duplicateWorker(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val pluginId = pluginIdArg(arguments)
        val displayName = requireStringArg(arguments, "displayName")
        // newPluginId defaults to the plugin id plus "-copy" and is sanitized either way.
        val newId = sourceManager.sanitizePluginId(arguments.stringArg("newPluginId") ?: "$pluginId-copy")
        if (sourceManager.sourceFolderOrNull(newId)?.exists() == true) {
            throw IpekMcpWorkerSourceException("Worker source '$newId' already exists.", "source_exists", newId)
        }
        // An editable source is copied as it stands; otherwise the latest built version's code.
        val draft = sourceManager.loadPlugin(pluginId)
        // An editable source with Plugin.kt is copied as it stands, falling back to a default
        // build script; otherwise the latest BUILT version's stored code is used.
        val (code, gradle) = if (draft?.workerPluginCode != null) {
            draft.workerPluginCode to (draft.buildGradleCode ?: defaultBuildGradleCode(pluginId))
        } else {
            val version = latestBuiltVersion(pluginId)
                ?: throw IpekMcpWorkerSourceException("$pluginId has no source or built version to copy.", "worker_not_found")
            packageManager.readVersionSource(pluginId, version).let { it.pluginCode to it.buildGradleCode }
        }
        // The description comes from the editable source's metadata and is empty when only a built
        // version exists.
        sourceManager.createPluginFromGenerated(newId, displayName, draft?.metadata?.description.orEmpty())
        // Only exact quoted occurrences of the old id are rewritten; for example, "com.a.b"
        // becomes "com.a.b-copy", while package and class names keep their old text.
        sourceManager.savePluginCode(newId, code.replace("\"$pluginId\"", "\"$newId\""), gradle)
        val entry = sourceEntry(newId)
        return createResult(
            action = "duplicate_worker",
            message = "Copied $pluginId into the new worker source '$newId'.",
            source = entry,
        ).copy(nextActions = listOf("read_worker_source_file", "build_worker"))
    }

    internal suspend fun uninstallWorkerPackage(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val pluginId = pluginIdArg(arguments)
        // The checks run in order: confirmation, no running test, and no workflow using the
        // plugin. Only after all three are any versions unloaded.
        if (arguments.booleanArg("confirmUninstall") != true) {
            throw IpekMcpWorkerSourceException("uninstall_worker_package requires confirmUninstall=true.", "confirmation_required")
        }
        if (workerTestSelector(pluginId)) {
            throw IpekMcpWorkerSourceException("A worker test is running for $pluginId; stop it first.", "test_running")
        }
        val usage = versionUsage(pluginId)
        // Usage is returned as a failed result carrying the workflows, not as an exception, so the
        // caller can see which nodes to change.
        if (usage.isNotEmpty()) {
            return createResult(
                action = "uninstall_worker_package",
                ok = false,
                errorCode = "worker_in_use",
                pluginId = pluginId,
                message = "$pluginId is used by ${usage.size} workflow(s); remove it from them first.",
            ).copy(versionUsage = usage)
        }
        // Keys of loaded versions are runtime ids; stripping the version and canonicalizing
        // matches every loaded version of the plugin, each of which is unloaded before the package
        // is deleted.
        workerPluginManager.loadedPluginVersions.value.keys
            .filter { WorkerIdResolver.canonicalPluginId(WorkerVersionKey.basePluginId(it)) == pluginId }
            .forEach { workerPluginManager.unloadPlugin(it) }
        // If the package was not found, the unloads above have already happened and the result
        // reports package_not_found.
        val deleted = packageManager.deletePackage(pluginId)
        return createResult(
            action = "uninstall_worker_package",
            ok = deleted,
            errorCode = "package_not_found".takeIf { !deleted },
            pluginId = pluginId,
            message = if (deleted) "Uninstalled $pluginId." else "No installed package $pluginId.",
        )
    }

    internal suspend fun checkWorkerBuildEnvironment(): IpekMcpWorkerSourceResult {
        val jdk = jdkCheck()
        val toolchain = WorkerToolchain.status()
        val wrapper = System.getProperty("ipek.gradleWrapper")?.let(::File)?.takeIf { it.isFile }
        val sdk = runCatching { pluginSdkPath() }
        val environment = IpekMcpWorkerBuildEnvironment(
            ready = jdk.ok && sdk.isSuccess && toolchain !is WorkerToolchain.Status.Broken,
            platform = "${System.getProperty("os.name")} ${System.getProperty("os.arch")}",
            jdk = IpekMcpToolchainCheckSummary(jdk.ok, jdk.message, jdk.version, jdk.path),
            gradleWrapper = IpekMcpToolchainCheckSummary(
                ok = toolchain !is WorkerToolchain.Status.Broken,
                message = wrapper?.let { "Gradle wrapper set by ipek.gradleWrapper." } ?: WorkerToolchain.statusLabel(toolchain),
                path = wrapper?.absolutePath,
            ),
            gradleDistribution = IpekMcpToolchainCheckSummary(
                ok = toolchain !is WorkerToolchain.Status.Broken,
                message = WorkerToolchain.statusLabel(toolchain),
            ),
            workerSdk = IpekMcpToolchainCheckSummary(
                ok = sdk.isSuccess,
                message = sdk.fold({ "Worker SDK jar found." }, { it.message ?: "Worker SDK jar not found." }),
                path = sdk.getOrNull(),
            ),
        )
        return createResult(
            action = "check_worker_build_environment",
            ok = environment.ready,
            errorCode = "environment_not_ready".takeIf { !environment.ready },
            message = if (environment.ready) "Worker builds can run." else "Worker builds cannot run yet.",
        ).copy(buildEnvironment = environment)
    }

    internal suspend fun listWorkerTasks(arguments: JsonObject): IpekMcpWorkerSourceResult {
        // The value is compared with each task's pluginId, and with neither argument every task is
        // listed, newest first.
        val pluginId = arguments.stringArg("sourceId") ?: arguments.stringArg("pluginId")
        val listed = tasks.values
            .filter { pluginId == null || it.pluginId == pluginId }
            .sortedByDescending { it.createdAt }
        return createResult(action = "list_worker_tasks", message = "${listed.size} worker task(s).").copy(tasks = listed)
    }

    internal suspend fun getWorkerTask(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val taskId = requireStringArg(arguments, "taskId")
        val task = tasks[taskId] ?: throw IpekMcpWorkerSourceException("No worker task $taskId.", "task_not_found")
        return createResult(
            action = "get_worker_task",
            pluginId = task.pluginId,
            sourceId = task.sourceId,
            message = task.message,
            ok = task.status != "failed",
            errorCode = "task_failed".takeIf { task.status == "failed" },
        ).copy(task = task)
    }

    // ---- Helpers -------------------------------------------------------------------------------

    private fun startTask(operation: String, entry: SourceEntry, message: String): IpekMcpWorkerTaskSummary {
        val now = System.currentTimeMillis()
        // A random UUID keeps task ids unique across builds of the same plugin.
        val task = IpekMcpWorkerTaskSummary(
            taskId = UUID.randomUUID().toString(),
            operation = operation,
            sourceId = entry.sourceId,
            pluginId = entry.pluginId,
            displayName = entry.metadata.displayName,
            status = "running",
            createdAt = now,
            updatedAt = now,
            message = message,
            terminal = false,
        )
        tasks[task.taskId] = task
        return task
    }

    private fun updateTask(taskId: String, change: (IpekMcpWorkerTaskSummary) -> IpekMcpWorkerTaskSummary) {
        // computeIfPresent updates the entry atomically for its key and ignores unknown ids; every
        // change also refreshes updatedAt.
        tasks.computeIfPresent(taskId) { _, task -> change(task).copy(updatedAt = System.currentTimeMillis()) }
    }

    private fun finishTask(taskId: String, status: String, message: String, error: String?) {
        val now = System.currentTimeMillis()
        // Once terminal is true, the running-task filters in the build guard and in build status
        // no longer count this task; the error text is redacted before it is stored.
        updateTask(taskId) { it.copy(status = status, message = message, error = error?.let(redactor::redact), completedAt = now, terminal = true) }
        taskJobs.remove(taskId)
    }

    private fun sourceEntry(sourceId: String): SourceEntry {
        // The folder must exist and be a directory, and metadata.json must decode. Any read or
        // parse failure becomes source_not_found.
        val folder = sourceManager.sourceFolderOrNull(sourceId)?.takeIf { it.isDirectory }
            ?: throw IpekMcpWorkerSourceException("No worker source '$sourceId'. Call list_worker_sources.", "source_not_found", sourceId)
        val metadataFile = File(folder, ".claude/metadata.json")
        val metadata = runCatching { metadataJson.decodeFromString(WorkerPluginMetadata.serializer(), metadataFile.readText()) }
            .getOrElse { throw IpekMcpWorkerSourceException("Worker source '$sourceId' has no readable metadata.", "source_not_found", sourceId) }
        // The returned sourceId is the folder's name, which may differ from the id the caller
        // passed.
        return SourceEntry(
            sourceId = folder.name,
            pluginId = metadata.workerPluginId,
            sourcePath = "worker-sources/${folder.name}",
            folder = folder,
            metadata = metadata,
        )
    }

    private suspend fun sourceSummary(metadata: WorkerPluginMetadata): IpekMcpWorkerSourceSummary {
        // The folder is looked up by plugin id here, unlike sourceEntry, which looks it up by
        // source id.
        val folder = sourceManager.getPluginFolder(metadata.workerPluginId)
        return IpekMcpWorkerSourceSummary(
            sourceId = folder.name,
            pluginId = metadata.workerPluginId,
            displayName = redactor.redact(metadata.displayName),
            description = redactor.redact(metadata.description),
            createdAt = metadata.createdAt,
            lastModified = metadata.lastModified,
            pathLabel = "worker-sources/${folder.name}",
            hasPluginCode = File(folder, PluginSourcePath).isFile,
            hasBuildGradle = File(folder, "build.gradle.kts").isFile,
            latestBuild = runCatching { versionSummaries(metadata.workerPluginId) }.getOrNull()?.lastOrNull(),
        )
    }

    // Paths are relative to the source folder; absolute paths, "..", the metadata folder and
    // Gradle's own folders are refused.
    private fun resolveSourceFile(entry: SourceEntry, path: String): File {
        // For example, "\\src\\main\\kotlin\\Plugin.kt" becomes "src/main/kotlin/Plugin.kt".
        // "./build/x" splits into the segments build and x, and is refused because its first
        // segment is build.
        val normalized = path.replace('\\', '/').trim().trimStart('/')
        val segments = normalized.split('/').filter { it.isNotEmpty() && it != "." }
        // isAbsolute is tested on the original text, while ".." is refused in any segment; the
        // excluded folder names are checked only as the first segment.
        if (normalized.isEmpty() || File(path).isAbsolute || segments.any { it == ".." } ||
            (segments.firstOrNull() ?: "") in setOf(".claude", ".gradle", "build", "gradle")
        ) {
            throw IpekMcpWorkerSourceException("Path '$path' is not an editable source file.", "path_not_allowed", entry.sourceId, path)
        }
        // The normalized path is resolved against the source folder, so every accepted path stays
        // inside it.
        return File(entry.folder, normalized)
    }

    // onEnter prunes the excluded folder names at any depth, so a file such as src/build/X.kt can
    // be written but is not listed. Every listed file is read in full to hash it, so each call
    // costs a read of every source file.
    private fun sourceFiles(folder: File): List<IpekMcpSourceFileInfo> =
        folder.walkTopDown()
            .onEnter { dir -> dir == folder || dir.name !in setOf(".claude", ".gradle", "build", "gradle") }
            .filter { it.isFile }
            .map { file ->
                IpekMcpSourceFileInfo(
                    path = file.relativeTo(folder).invariantSeparatorsPath,
                    type = file.extension.ifBlank { "file" },
                    sizeBytes = file.length(),
                    modifiedAt = file.lastModified(),
                    contentHash = file.readText().sha256(),
                )
            }
            .sortedBy { it.path }
            .toList()

    private suspend fun versionSummaries(pluginId: String): List<IpekMcpWorkerVersionSummary> {
        // Runtime ids of loaded versions, used to set each summary's loaded flag.
        val loaded = workerPluginManager.loadedPluginVersions.value.keys
        return packageManager.getPackage(pluginId)?.manifest?.versions.orEmpty()
            .sortedBy { it.versionNumber }
            .map { version ->
                IpekMcpWorkerVersionSummary(
                    versionNumber = version.versionNumber,
                    versionLabel = "v${version.versionNumber}",
                    status = version.status.name,
                    generatedAt = version.generatedAt,
                    builtAt = version.builtAt,
                    sdkVersion = version.sdkVersion,
                    changelog = version.changelog,
                    schemaHash = version.schemaHash,
                    buildLogPath = version.buildLogPath,
                    jarPath = version.jarPath,
                    loaded = WorkerVersionKey.runtimeId(pluginId, version.versionNumber) in loaded,
                )
            }
    }

    // Returns null when there is no package or no BUILT version, and otherwise the highest BUILT
    // version number.
    private suspend fun latestBuiltVersion(pluginId: String): Int? =
        packageManager.getPackage(pluginId)?.manifest?.versions.orEmpty()
            .filter { it.status == WorkerPluginVersionStatus.BUILT }
            .maxOfOrNull { it.versionNumber }

    private suspend fun versionUsage(pluginId: String): List<IpekMcpWorkerVersionUsage> =
        firstWorkflowsLoader().mapNotNull { workflow ->
            val nodes = workflow.workers.filter { WorkerIdResolver.canonicalPluginId(it.workerPluginId) == pluginId }
            if (nodes.isEmpty()) {
                null
            } else {
                IpekMcpWorkerVersionUsage(workflow.id, workflow.name, nodes.mapNotNull { it.workerVersion }.maxOrNull(), nodes.map { it.id })
            }
        }

    // A sourceId names an editable source; a pluginId an installed package. Either is accepted.
    private fun pluginIdArg(arguments: JsonObject): String {
        // A sourceId wins over the other keys and is resolved through its metadata, so an unknown
        // sourceId throws source_not_found.
        arguments.stringArg("sourceId")?.let { return sourceEntry(it).pluginId }
        val pluginId = arguments.stringArg("pluginId") ?: arguments.stringArg("workerId")
            ?: throw IpekMcpWorkerSourceException("This tool requires pluginId or sourceId.", "invalid_argument")
        // Any version suffix is stripped before canonicalizing, so a runtime id and a plain plugin
        // id both map to the same package id.
        return WorkerIdResolver.canonicalPluginId(WorkerVersionKey.basePluginId(pluginId))
    }

    // Explicit ids override those of the source. When a source is given, the result also gets its
    // redacted display name, path label and a freshly walked file list.
    private fun createResult(
        action: String,
        ok: Boolean = true,
        message: String = "$action done.",
        errorCode: String? = null,
        sourceId: String? = null,
        pluginId: String? = null,
        sourcePath: String? = null,
        source: SourceEntry? = null,
    ): IpekMcpWorkerSourceResult =
        IpekMcpWorkerSourceResult(
            ok = ok,
            message = message,
            errorCode = errorCode,
            sourceId = sourceId ?: source?.sourceId,
            pluginId = pluginId ?: source?.pluginId,
            displayName = source?.metadata?.displayName?.let(redactor::redact),
            pathLabel = sourcePath ?: source?.sourcePath,
            files = source?.let { sourceFiles(it.folder) }.orEmpty(),
        )

    // Messages of IpekMcpWorkerSourceException are passed through as written, while any other
    // error is prefixed with the tool name and redacted.
    private fun failureResult(error: Throwable, toolName: String): IpekMcpWorkerSourceResult =
        if (error is IpekMcpWorkerSourceException) {
            IpekMcpWorkerSourceResult(
                ok = false,
                message = error.message,
                errorCode = error.errorCode,
                sourceId = error.sourceId,
                path = error.path,
                failedEditIndex = error.failedEditIndex,
                matchCount = error.matchCount,
                nextActions = error.nextActions,
            )
        } else {
            IpekMcpWorkerSourceResult(
                ok = false,
                message = "$toolName failed: ${redactor.redact(error.message ?: error::class.simpleName.orEmpty())}",
                errorCode = "tool_error",
            )
        }

    // Any primitive yields its content, so the number 5 gives "5". JSON null gives null, and an
    // object or array gives null because the cast fails.
    private fun JsonObject.stringArg(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    // A value that is missing, not a primitive or not an integer yields null, so each caller's
    // default applies.
    private fun JsonObject.intArg(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    private fun JsonObject.booleanArg(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    // Behaves exactly like stringArg; callTool uses it for the audit subject's last fallback.
    private fun safeStringArg(arguments: JsonObject, key: String): String? = arguments.stringArg(key)

    // A blank value counts as missing and fails with invalid_argument.
    private fun requireStringArg(arguments: JsonObject, key: String): String =
        arguments.stringArg(key)?.takeIf { it.isNotBlank() }
            ?: throw IpekMcpWorkerSourceException("Missing required argument '$key'.", "invalid_argument")

    // Without a configured test support, the test, fixture and stop tools fail with
    // WorkerAutomationUnavailable.
    fun requireWorkerTestSupport(): IpekMcpWorkerTestSupport =
        workerTestSupport
            ?: throw IpekMcpWorkerSourceException(
                "Worker test lifecycle tools require the configured coordinator worker_automation MCP endpoint.",
                "WorkerAutomationUnavailable",
            )

    companion object {
        // Relative to a source folder; readResource, buildWorker and several messages use it.
        const val PluginSourcePath = "src/main/kotlin/Plugin.kt"

        /** A starter worker that copies nothing and reports success, in the SDK's annotation form. */
        fun defaultPluginCode(pluginId: String, displayName: String, description: String): String {
            // For example, the plugin id "com.acme.pdf-merge" takes the last segment "pdf-merge",
            // whose parts give "PdfMerge" and then the class name "PdfMergeWorker". A blank result
            // becomes "GeneratedWorker".
            val className = pluginId.substringAfterLast('.').split('-', '_')
                .joinToString("") { part -> part.replaceFirstChar { it.uppercase() } }
                .ifBlank { "Generated" } + "Worker"
            // The whole id is used: "com.acme.pdf-merge" becomes "com.acme.pdfmerge". Empty
            // segments are dropped, and an empty result falls back to "com.example.worker".
            val packageName = pluginId.lowercase().replace(Regex("[^a-z0-9.]"), "")
                .split('.').filter { it.isNotBlank() }.joinToString(".").ifBlank { "com.example.worker" }
            // Escapes the backslash first, then quotes and dollar signs, so the text stays literal
            // inside a Kotlin string; for example, Cost $5 "x" becomes Cost \$5 \"x\".
            fun quoted(text: String) = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
            // trimMargin strips everything up to each '|', so the template's own indentation does
            // not reach the generated file.
            return """
                |package $packageName
                |
                |import com.quameren.workerplugin.sdk.ExecutionContext
                |import com.quameren.workerplugin.sdk.ExecutionResult
                |import com.quameren.workerplugin.sdk.WorkerExecutor
                |import com.quameren.workerplugin.sdk.annotations.WorkerPlugin
                |
                |@WorkerPlugin(
                |    id = "$pluginId",
                |    name = "${quoted(displayName)}",
                |    description = "${quoted(description)}",
                |    icon = "extension",
                |    color = 0xFF3B82F6,
                |    category = "General"
                |)
                |class $className : WorkerExecutor {
                |    override suspend fun execute(context: ExecutionContext): ExecutionResult {
                |        context.logger.info("${quoted(displayName)} ran")
                |        return ExecutionResult.Success()
                |    }
                |}
                |""".trimMargin()
        }

        fun defaultBuildGradleCode(pluginId: String): String =
            BuildScriptGenerator.generate(pluginId, pluginId.substringAfterLast('.'), false)

        /** The worker SDK jar: IPEK_WORKER_SDK_JAR when it names a file, else the bundled jar. */
        fun findPluginSdkPath(): String {
            // The variable is trimmed, and it is ignored if blank or if it does not name an
            // existing file.
            System.getenv("IPEK_WORKER_SDK_JAR")?.trim()?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }
                ?.let { return it.absolutePath }
            WorkerSdkProvider.ensureExtracted()?.let { return it.absolutePath }
            // Without a bundled jar, the SDK the app itself runs with (a jar or a classes folder).
            return runCatching { File(WorkerExecutor::class.java.protectionDomain.codeSource.location.toURI()) }
                .getOrNull()?.takeIf { it.exists() }?.absolutePath
                ?: throw IllegalStateException("Worker Plugin SDK JAR not found. Set IPEK_WORKER_SDK_JAR.")
        }

        /** A bundled toolchain carries its own JDK; otherwise javac 21+ from JAVA_HOME or the PATH. */
        fun defaultJdkCheck(): IpekMcpJdkCheck {
            // An Available toolchain passes at once; any other status falls through to probing
            // javac.
            if (WorkerToolchain.status() is WorkerToolchain.Status.Available) {
                return IpekMcpJdkCheck(ok = true, message = "The bundled toolchain provides the JDK.")
            }
            // JAVA_HOME/bin/javac, with the platform's executable name, is used only if it exists;
            // otherwise the bare command name is started and resolved through the PATH.
            val javaHomeJavac = System.getenv("JAVA_HOME")?.takeIf { it.isNotBlank() }
                ?.let { File(File(it, "bin"), HostPlatform.executableName("javac")) }?.takeIf { it.isFile }
            val command = javaHomeJavac?.absolutePath ?: HostPlatform.executableName("javac")
            return runCatching {
                // Merging stderr into stdout means the version text is captured whichever stream
                // javac writes it to.
                val process = ProcessBuilder(command, "-version").redirectErrorStream(true).start()
                // The output is read in full before waitFor, so the process cannot block on a full
                // output pipe.
                val output = process.inputStream.bufferedReader().readText()
                val exit = process.waitFor()
                // "javac 21.0.2" gives version "21.0.2", major 21 and ok; "javac 1.8.0_392" gives
                // major 1 and fails; "javac 17" fails the 21+ check.
                val version = Regex("""javac\s+([0-9][0-9._+a-zA-Z-]*)""").find(output)?.groupValues?.get(1)
                val major = version?.substringBefore('.')?.toIntOrNull()
                val ok = exit == 0 && major != null && major >= 21
                IpekMcpJdkCheck(ok, version, javaHomeJavac?.absolutePath ?: command,
                    if (ok) "JDK $version found." else "JDK 21+ required; found ${version ?: "none"}.")
            }.getOrElse { IpekMcpJdkCheck(ok = false, path = command, message = "No javac could be started: ${it.message}") }
        }

        internal suspend fun runGradleBuild(projectDir: File): IpekMcpGradleBuildResult {
            // Copies the runner's fields into the MCP result type one for one.
            val result = WorkerGradleBuildRunner.run(projectDir)
            return IpekMcpGradleBuildResult(
                success = result.success,
                exitCode = result.exitCode,
                output = result.output,
                error = result.error,
                gradleSource = result.gradleSource,
                toolchainFailure = result.toolchainFailure,
            )
        }

        /**
         * The schema hash of the loaded worker [workerId]: a hash over its declared parameters and
         * ports. A worker that is not loaded keeps [historicalSchemaHash].
         */
        fun computeSchemaHashForPackage(
            pluginManager: WorkerPluginManager,
            workerId: String,
            nodeId: String?,
            historicalSchemaHash: String?,
        ): String? {
            // A worker that is not loaded returns the historical hash unchanged, which may itself
            // be null.
            val loaded = pluginManager.getPlugin(workerId) ?: return historicalSchemaHash
            val schema = loaded.schema
            // Each group is sorted by name or id, so declaration order does not change the hash.
            // Parameters contribute their field class name, and ports contribute their kind and
            // cardinality, one line each, prefixed p:, i: or o:.
            val shape = buildString {
                schema.paramFields.sortedBy { it.propertyName }.forEach { append("p:").append(it.propertyName).append(':').append(it::class.simpleName).append('\n') }
                schema.effectiveInputPorts().sortedBy { it.id }.forEach { append("i:").append(it.id).append(':').append(it.kind).append(':').append(it.cardinality).append('\n') }
                schema.effectiveOutputPorts().sortedBy { it.id }.forEach { append("o:").append(it.id).append(':').append(it.kind).append(':').append(it.cardinality).append('\n') }
            }
            // The hash is the lowercase hex SHA-256 of the shape text.
            return shape.sha256()
        }

        /** JSON schema of the `edits` array shared by the source patch tools. */
        fun sourceEditsSchema(): JsonObject = buildJsonObject {
            put("type", "array")
            put("description", "Exact text replacements applied in order.")
            put("items", buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("find", buildJsonObject { put("type", "string"); put("description", "Exact text to replace; must match once unless replaceAll.") })
                    put("replace", buildJsonObject { put("type", "string") })
                    put("replaceAll", buildJsonObject { put("type", "boolean") })
                })
                put("required", buildJsonArray { add(JsonPrimitive("find")); add(JsonPrimitive("replace")) })
            })
        }

        private fun workerSourceToolDefinitions(): List<IpekMcpToolDefinition> {
            // Builds an object schema from the given properties and required names; a repeated
            // property key keeps its last value.
            fun schema(required: List<String>, vararg properties: Pair<String, JsonObject>) = buildJsonObject {
                put("type", "object")
                put("properties", JsonObject(properties.toMap()))
                put("required", buildJsonArray { required.forEach { add(JsonPrimitive(it)) } })
            }
            fun str(description: String) = buildJsonObject { put("type", "string"); put("description", description) }
            fun int(description: String) = buildJsonObject { put("type", "integer"); put("description", description) }
            fun bool(description: String) = buildJsonObject { put("type", "boolean"); put("description", description) }
            val sourceId = "sourceId" to str("Worker source id from list_worker_sources.")
            val pluginId = "pluginId" to str("Installed worker plugin id.")
            val version = "versionNumber" to int("Version number; default the latest built version.")
            // idempotentHint always equals readOnly, so every read-only tool is marked idempotent
            // and every mutating one is not; destructive defaults to false.
            fun tool(name: String, description: String, input: JsonObject, readOnly: Boolean = true, destructive: Boolean = false) =
                IpekMcpToolDefinition(name = name, description = description, inputSchema = input,
                    readOnlyHint = readOnly, destructiveHint = destructive, idempotentHint = readOnly)
            // listTools returns the tools in this order.
            return listOf(
                tool("list_worker_catalog", "List installed and registered workers with their port counts; page with offset/limit.",
                    schema(emptyList(), "query" to str("Filter text."), "offset" to int("Page offset."), "limit" to int("Page size, at most 100."))),
                tool("get_worker_metadata", "Read one worker's contract: parameters, input and output ports, version facts.",
                    schema(listOf("workerId"), "workerId" to str("Plugin id or runtime worker type id."), version)),
                tool("list_worker_sources", "List editable worker sources.", schema(emptyList(), "query" to str("Filter text."))),
                tool("create_worker_source", "Create an editable worker source with a starter Plugin.kt and build.gradle.kts.",
                    schema(listOf("displayName"), "displayName" to str("Worker name."), "description" to str("What the worker does."),
                        "pluginId" to str("Optional plugin id; derived from the name when absent."),
                        "pluginCode" to str("Optional Plugin.kt content."), "buildGradleCode" to str("Optional build.gradle.kts content.")), readOnly = false),
                tool("delete_worker_source", "Delete an editable worker source (installed versions stay).",
                    schema(listOf("sourceId", "confirmDelete"), sourceId, "confirmDelete" to bool("Must be true.")), readOnly = false, destructive = true),
                tool("get_worker_source", "Read a worker source's files and metadata.", schema(listOf("sourceId"), sourceId)),
                tool("read_worker_source_file", "Read one source file; returns contentHash for later writes.",
                    schema(listOf("sourceId", "path"), sourceId, "path" to str("Path relative to the source folder, e.g. $PluginSourcePath."),
                        "offsetChars" to int("Character offset."), "maxChars" to int("Maximum characters."))),
                tool("write_worker_source_file", "Write a whole source file; an existing file needs expectedHash from read_worker_source_file.",
                    schema(listOf("sourceId", "path", "content"), sourceId, "path" to str("Relative path."), "content" to str("New file content."),
                        "expectedHash" to str("contentHash of the file as read.")), readOnly = false),
                tool("patch_worker_source_file", "Apply exact text edits to a source file.",
                    schema(listOf("sourceId", "path", "expectedHash", "edits"), sourceId, "path" to str("Relative path."),
                        "expectedHash" to str("contentHash of the file as read."), "edits" to sourceEditsSchema()), readOnly = false),
                tool("preview_worker_source_ui", "Preview a worker source's parameter UI.", schema(emptyList(), sourceId)),
                tool("check_worker_build_environment", "Check the JDK, Gradle and worker SDK used to build workers.", schema(emptyList())),
                tool("get_worker_build_status", "Versions and running tasks of a worker.", schema(emptyList(), sourceId, pluginId)),
                tool("list_worker_tasks", "List build tasks started in this session.", schema(emptyList(), sourceId, pluginId)),
                tool("get_worker_task", "Read one build task.", schema(listOf("taskId"), "taskId" to str("Task id from build_worker."))),
                tool("build_worker", "Build a worker source into a new version (runs Gradle as a task).",
                    schema(listOf("sourceId"), sourceId, "changelog" to str("What changed.")), readOnly = false),
                tool("diagnose_worker_build", "Show the last build's log tail and compiler errors.", schema(emptyList(), sourceId, pluginId)),
                tool("install_worker_version", "Load a built version so workflows can use it.", schema(emptyList(), sourceId, pluginId, version), readOnly = false),
                tool("uninstall_worker_package", "Remove an installed worker package.",
                    schema(listOf("pluginId", "confirmUninstall"), pluginId, "confirmUninstall" to bool("Must be true.")), readOnly = false, destructive = true),
                tool("read_installed_worker_code", "Read the source of an installed version.", schema(emptyList(), sourceId, pluginId, version)),
                tool("duplicate_worker", "Copy a worker into a new editable source.",
                    schema(listOf("displayName"), sourceId, pluginId, "displayName" to str("Name of the copy."), "newPluginId" to str("Plugin id of the copy.")), readOnly = false),
                tool("test_worker", "Run an installed worker once in a sandbox project.",
                    schema(listOf("workerId", "confirmTest"), "workerId" to str("Runtime worker type id or plugin id."), version,
                        "parameters" to buildJsonObject { put("type", "object") }, "fixtureName" to str("Saved fixture to run."),
                        "label" to str("Run label."), "confirmTest" to bool("Must be true: the worker runs with full access."),
                        "simulateItem" to buildJsonObject { put("type", "object") }), readOnly = false),
                tool("get_worker_tests", "List a worker's fixtures and recent test runs.", schema(listOf("pluginId"), pluginId)),
                tool("stop_worker_test", "Cancel a running worker test.", schema(listOf("testRunId"), "testRunId" to str("Test run id.")), readOnly = false),
                tool("delete_worker_fixture", "Delete a saved test fixture.",
                    schema(listOf("pluginId", "fixtureName"), pluginId, "fixtureName" to str("Fixture name."),
                        "expectedFixtureRevision" to str("Fixture revision from get_worker_tests.")), readOnly = false, destructive = true),
            )
        }
    }
}

/**
 * Encodes the text as UTF-8 and formats each digest byte as two lowercase hex digits, giving 64
 * characters.
 */
internal fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/**
 * Reads the file the same way readWorkerSourceFile does, so its hash matches the contentHash
 * handed to clients.
 */
internal suspend fun actualHash(
    file: File,
    path: String,
    sourceId: String,
): String =
    when {
        file.exists() && file.isFile -> file.readText().sha256()
        // Something exists at the path but is not a regular file, such as a directory, so it
        // cannot be hashed or replaced.
        file.exists() ->
            throw IpekMcpWorkerSourceException(
                "Source path is not a file: $path",
                "path_not_allowed",
                sourceId,
                path,
            )

        // A missing file is reported with a fixed marker instead of a hash.
        else -> "absent"
    }
