package com.quameren.desktop.mcp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * variantGraph and auditLog can be assigned after construction. When auditLog is null, auditing is
 * skipped, and when variantGraph is null, catalog calls fail.
 */
class IpekMcpWorkerSourceService : IpekMcpWorkerToolExecutor {
    var variantGraph: IpekMcpWorkerVariantGraph? = null
    var auditLog: IpekMcpAuditLog? = null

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
     * This call does not go through callTool, so a missing variantGraph surfaces here as a thrown
     * exception rather than as an error result.
     */
    suspend fun catalog(): String = ipekMcpJson.encodeToString(listWorkerCatalog(JsonObject(emptyMap())))

    /**
     * Runs a worker source tool by name. Returns null for unknown tools; failures other than
     * cancellation are turned into error results, and non read-only calls are written to the audit log.
     */
    override suspend fun callTool(
        toolName: String,
        arguments: JsonObject,
        agentSurface: String,
    ): IpekMcpWorkerSourceToolCallResult? = withContext(Dispatchers.IO) {
        /**
         * Unknown names return null before any handler runs or any audit entry is written. A name
         * that has a definition but no branch below reaches the else branch, and that exception
         * becomes an error result.
         */
        val definition = toolDefinitionsByName[toolName] ?: return@withContext null
        val callResult = try {
            // duplicate_worker, uninstall_worker_package and delete_worker_fixture hold
            // mutationMutex, so these mutations never overlap one another. The other branches run
            // without it.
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
            // isError always mirrors the handler's own ok flag.
            IpekMcpWorkerSourceToolCallResult(result, isError = !result.ok)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate instead of being reported as a tool failure.
            // Without this rethrow, the catch below would turn a cancelled call into an error
            // result and the caller would keep running.
            throw e
        } catch (e: Throwable) {
            IpekMcpWorkerSourceToolCallResult(failureResult(e, toolName), isError = true)
        }
        /**
         * Only calls whose definition is not read-only are audited, and failures are audited too.
         * The subject is the result's sourceId, then its pluginId, then the raw sourceId argument.
         */
        if (!definition.readOnlyHint) {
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
        callResult
    }

    suspend fun getWorkerSource(arguments: JsonObject): IpekMcpWorkerSourceToolCallResult {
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

    suspend fun previewWorkerSourceUi(arguments: JsonObject): IpekMcpWorkerSourceToolCallResult {
        // sourceId is optional here. When it is absent, only the generic message is returned.
        val entry = arguments.stringArg("sourceId")?.let(::sourceEntry)
        val message = if (entry == null) {
            "Worker UI preview is not available with the installed runtime. Use the coordinator MCP test tools for source readiness and task evidence."
        } else {
            "Worker UI preview was not run. Source ${entry.sourceId} is available; use test_worker when coordinator worker_automation is registered."
        }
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
        // Preview never runs. The result is always a NotImplemented error, even when the source
        // resolves.
        return IpekMcpWorkerSourceToolCallResult(result, isError = true)
    }

    suspend fun listWorkerCatalog(arguments: JsonObject): IpekMcpWorkerSourceResult {
        // The missing-graph error carries its own code. Inside callTool it becomes an error
        // result.
        val graph = variantGraph
            ?: throw IpekMcpWorkerSourceException(
                "ACTIVATION_CATALOG_UNAVAILABLE",
                "Variant catalog graph is not configured.",
            )
        val entries = graph.activatableCatalogEntries()
            .map { spec -> entry(spec, sourceEntry(spec.packageId)) }
        return createResult(
            action = "list_worker_catalog",
            ok = true,
            message = "${entries.size} activatable variants listed.",
            workerCatalog = entries,
        )
    }

    @Serializable
    data class IpekMcpWorkerTaskStatusResult(
        val action: String,
        val ok: Boolean,
        val message: String,
        val taskId: String,
        val scenarioArtifactRef: IpekMcpArtifactRef? = null,
        val traceArtifactRef: IpekMcpArtifactRef? = null,
        val screenshotArtifactRefs: List<IpekMcpArtifactRef> = emptyList(),
        val failureArtifactRef: IpekMcpArtifactRef? = null,
        val errorCode: String? = null,
    )

    fun activationStatus(json: String): JsonElement? = ipekMcpParseJson(json)

    /**
     * When workerTestSupport is absent, the test tools throw WorkerAutomationUnavailable, which
     * callTool reports as an error result.
     */
    fun requireWorkerTestSupport(): IpekMcpWorkerTestSupport =
        workerTestSupport
            ?: throw IpekMcpWorkerSourceException(
                "WorkerAutomationUnavailable",
                "Worker test lifecycle tools require the configured coordinator worker_automation MCP endpoint.",
            )

    override suspend fun listTools(): JsonElement =
        ipekMcpParseJson("""{"tools":${ipekMcpJson.encodeToString(toolDefinitions)}}""")

    suspend fun prepareWorkerVariant(context: IpekSkillContext): IpekActivationMcpStartResult =
        coordinatorClient().prepareWorkerVariant(context)

    suspend fun workerVariantStatus(jobId: String, context: IpekSkillContext): IpekActivationMcpStatusResult =
        coordinatorClient().workerVariantStatus(jobId, context)
}
