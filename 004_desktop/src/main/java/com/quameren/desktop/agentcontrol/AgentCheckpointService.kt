package com.quameren.desktop.agentcontrol

import com.quameren.desktop.dashboard.CredentialGuard
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.mcp.IpekMcpResourceTemplateDefinition
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import com.quameren.desktop.redaction.ProjectPlanStore
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Agent Control checkpoints: before a tool changes a workflow, the project document, a worker
 * source, a dashboard source or a worker test fixture, the targets it names are copied into
 * `<project>/.agent-checkpoints/<checkpointId>/` with a manifest, so the change can be rolled back
 * with `restore_agent_checkpoint`. A checkpoint whose targets the call left unchanged is dropped
 * again after the call. A worker or dashboard source holding a probable credential literal is not
 * copied: the checkpoint is refused with [AgentCheckpointSafetyException].
 */
class AgentCheckpointService internal constructor(
    private val projectRepository: ProjectRepository,
    private val repositoryRegistry: RepositoryRegistry,
    private val projectPlanStore: ProjectPlanStore,
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val workerPluginSourceManager: WorkerPluginSourceManager,
    private val settingsRepository: SettingsRepository,
    private val mutationSignal: McpWorkflowMutationSignal,
) {
    private val mutex = Mutex()

    fun toolDefinitions(): List<IpekMcpToolDefinition> = listOf(
        IpekMcpToolDefinition(
            name = "list_agent_checkpoints",
            description = "List the Agent Control checkpoints of the open project, newest first.",
            inputSchema = objectSchema(),
        ),
        IpekMcpToolDefinition(
            name = "get_agent_checkpoint",
            description = "Read one Agent Control checkpoint manifest: the tool it was taken before and the workflows, project document, sources or fixtures it holds.",
            inputSchema = objectSchema(required = listOf("checkpointId"), "checkpointId" to "string"),
        ),
        IpekMcpToolDefinition(
            name = "set_agent_checkpoint_pinned",
            description = "Pin or unpin an Agent Control checkpoint.",
            inputSchema = objectSchema(required = listOf("checkpointId", "pinned"), "checkpointId" to "string", "pinned" to "boolean"),
            readOnlyHint = false,
        ),
        IpekMcpToolDefinition(
            name = "restore_agent_checkpoint",
            description = "Restore the workflows, project document, worker and dashboard sources and worker fixtures saved in an Agent Control checkpoint. entryKind and targetId narrow the restore to some entries.",
            inputSchema = objectSchema(
                required = listOf("checkpointId"),
                "checkpointId" to "string",
                "entryKind" to "string",
                "targetId" to "string",
            ),
            readOnlyHint = false,
            destructiveHint = true,
            idempotentHint = false,
        ),
    )

    fun resourceTemplates(): List<IpekMcpResourceTemplateDefinition> = listOf(
        IpekMcpResourceTemplateDefinition(
            uriTemplate = "$RESOURCE_PREFIX{checkpointId}",
            name = "Agent checkpoint",
            description = "Manifest of one Agent Control checkpoint of the open project.",
        ),
    )

    fun readCheckpointResource(uri: String): ControlResourceReadResult? {
        if (!uri.startsWith(RESOURCE_PREFIX)) return null
        val manifest = readManifest(uri.removePrefix(RESOURCE_PREFIX)) ?: return null
        return ControlResourceReadResult(uri, json.encodeToString(IpekAgentCheckpointManifest.serializer(), manifest))
    }

    /**
     * Saves the targets [toolName] will change. Returns null when the tool changes nothing this
     * service snapshots, or when no project is open.
     */
    internal suspend fun createCheckpoint(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
    ): IpekAgentCheckpointManifest? = mutex.withLock {
        val project = SessionHolder.resolveProject(projectRepository) ?: return@withLock null
        val targets = buildList {
            if (toolName == "patch_project_document") add(KIND_PROJECT_DOCUMENT to PROJECT_DOCUMENT_ID)
            if (toolName in workflowTools) {
                arguments["workflowId"]?.let { it as? JsonPrimitive }?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?.let { add(KIND_WORKFLOW to it) }
            }
            // After the user's one-time approval the worker source is changed without a snapshot.
            val skipWorkerSource = arguments.string("checkpointOverride") == "skip_worker_source_snapshot" &&
                (arguments["confirmCheckpointOverride"] as? JsonPrimitive)?.booleanOrNull == true
            if (toolName in workerSourceTools && !skipWorkerSource) arguments.string("sourceId")?.let { add(KIND_WORKER_SOURCE to it) }
            if (toolName in dashboardSourceTools) add(KIND_DASHBOARD_SOURCE to (arguments.string("dashboardId") ?: DEFAULT_DASHBOARD_ID))
            if (toolName == "delete_worker_fixture") {
                val pluginId = arguments.string("pluginId")
                val fixtureName = arguments.string("fixtureName")
                if (pluginId != null && fixtureName != null) add(KIND_WORKER_FIXTURE to "$pluginId/$fixtureName")
            }
        }
        if (targets.isEmpty()) return@withLock null
        // Every target is read and checked before anything is written, so a refusal leaves no checkpoint.
        val contents = targets.map { (kind, targetId) -> currentContent(kind, targetId)?.also { requireNoCredential(kind, targetId, it) } }
        val checkpointId = UUID.randomUUID().toString()
        val directory = File(checkpointsRoot(project.folderPath), checkpointId).apply { mkdirs() }
        val entries = targets.mapIndexed { index, (kind, targetId) ->
            val current = contents[index]
            val snapshot = File(directory, "$index-$kind.snapshot")
            snapshot.writeText(current?.content.orEmpty())
            IpekAgentCheckpointEntry(
                kind = kind,
                targetId = targetId,
                targetName = current?.name ?: targetId,
                revision = revisionOf(current?.content),
                snapshotPath = snapshot.name,
                existed = current != null,
            )
        }
        val manifest = IpekAgentCheckpointManifest(
            checkpointId = checkpointId,
            createdAt = System.currentTimeMillis(),
            projectId = project.id,
            projectName = project.name,
            actorSurface = context.surface.name,
            actorThreadId = context.threadId,
            actorClientName = context.clientName,
            reasonToolName = toolName,
            summary = entries.joinToString(prefix = "Before $toolName: ") { "${it.kind} ${it.targetName}" },
            entries = entries,
        )
        writeManifest(directory, manifest)
        manifest
    }

    /** Drops [manifest] when none of its targets changed; else returns it as kept. */
    internal suspend fun discardUnchangedCheckpoint(manifest: IpekAgentCheckpointManifest): IpekAgentCheckpointManifest? {
        val changed = manifest.entries.any { entry -> revisionOf(currentContent(entry.kind, entry.targetId)?.content) != entry.revision }
        if (changed) return manifest
        discardCheckpoint(manifest.checkpointId)
        return null
    }

    fun discardCheckpoint(checkpointId: String?) {
        if (checkpointId == null) return
        checkpointDirectory(checkpointId)?.deleteRecursively()
    }

    internal fun attachCheckpointToResult(
        result: ControlToolResult,
        manifest: IpekAgentCheckpointManifest?,
    ): ControlToolResult {
        if (manifest == null) return result
        val checkpoint = buildJsonObject {
            put("checkpointId", manifest.checkpointId)
            put("summary", manifest.summary)
            put("resourceUri", RESOURCE_PREFIX + manifest.checkpointId)
            put("restoreTool", "restore_agent_checkpoint")
        }
        val structured = when (val existing = result.structuredContent) {
            is JsonObject -> JsonObject(existing + mapOf("checkpoint" to checkpoint))
            else -> buildJsonObject {
                put("result", existing)
                put("checkpoint", checkpoint)
            }
        }
        return result.copy(
            text = result.text + "\nCheckpoint ${manifest.checkpointId} saved; restore_agent_checkpoint rolls this change back.",
            structuredContent = structured,
        )
    }

    suspend fun callTool(toolName: String, arguments: JsonObject): ControlToolResult? = when (toolName) {
        "list_agent_checkpoints" -> listCheckpoints()
        "get_agent_checkpoint" -> withManifest(arguments) { manifest ->
            ok("Checkpoint ${manifest.checkpointId}: ${manifest.summary}") { put("checkpoint", manifestJson(manifest)) }
        }
        "set_agent_checkpoint_pinned" -> withManifest(arguments) { manifest ->
            val pinned = (arguments["pinned"] as? JsonPrimitive)?.booleanOrNull
                ?: return@withManifest failure("invalid_arguments", "pinned must be true or false.")
            val updated = manifest.copy(pinned = pinned)
            checkpointDirectory(manifest.checkpointId)?.let { writeManifest(it, updated) }
            ok("Checkpoint ${manifest.checkpointId} is ${if (pinned) "pinned" else "unpinned"}.") {
                put("checkpoint", manifestJson(updated))
            }
        }
        "restore_agent_checkpoint" -> withManifest(arguments) { manifest -> restore(manifest, arguments) }
        else -> null
    }

    private fun listCheckpoints(): ControlToolResult {
        val project = SessionHolder.resolveProject(projectRepository)
            ?: return failure("no_project", "No project is open.")
        val manifests = checkpointsRoot(project.folderPath).listFiles().orEmpty()
            .mapNotNull { directory -> readManifest(directory) }
            .sortedByDescending { it.createdAt }
        return ok("${manifests.size} checkpoint${if (manifests.size == 1) "" else "s"} in ${project.name}.") {
            put("checkpoints", buildJsonArray { manifests.forEach { add(manifestJson(it)) } })
        }
    }

    private suspend fun restore(manifest: IpekAgentCheckpointManifest, arguments: JsonObject): ControlToolResult {
        val kind = arguments.string("entryKind")
        val targetId = arguments.string("targetId")
        val entries = manifest.entries.filter { (kind == null || it.kind == kind) && (targetId == null || it.targetId == targetId) }
        if (entries.isEmpty()) return failure("entry_not_found", "Checkpoint ${manifest.checkpointId} holds no matching entry.")
        val directory = checkpointDirectory(manifest.checkpointId)
            ?: return failure("checkpoint_not_found", "Checkpoint ${manifest.checkpointId} was not found.")
        mutex.withLock {
            entries.forEach { entry ->
                val content = File(directory, entry.snapshotPath).readText()
                when (entry.kind) {
                    KIND_WORKFLOW -> {
                        val repository = repositoryRegistry.workflowRepository
                            ?: throw IllegalStateException("No workflow repository is open.")
                        if (entry.existed) {
                            repository.saveWorkflow(json.decodeFromString(Workflow.serializer(), content))
                        } else if (repository.findWorkflow(entry.targetId) != null) {
                            repository.deleteWorkflow(entry.targetId)
                        }
                        mutationSignal.notifyWorkflowChanged(entry.targetId)
                    }
                    KIND_PROJECT_DOCUMENT -> projectPlanStore.withLock {
                        if (entry.existed) savePlan(content) else deletePlan()
                    }
                    KIND_WORKER_SOURCE -> restoreFiles(workerSourceFolder(entry.targetId), content, entry.existed, ::isWorkerSourceFile)
                    KIND_WORKER_FIXTURE -> restoreFiles(fixtureFolder(entry.targetId), content, entry.existed) { _, _ -> true }
                    KIND_DASHBOARD_SOURCE -> {
                        val store = dashboardStore(entry.targetId)
                        if (entry.existed) {
                            val saved = json.decodeFromString(DashboardSourceCheckpointSnapshot.serializer(), content)
                            store.write(saved.source, saved.declaration)
                        } else {
                            store.mainFile.delete()
                        }
                    }
                }
            }
        }
        return ok("Restored ${entries.joinToString { "${it.kind} ${it.targetName}" }} from checkpoint ${manifest.checkpointId}.") {
            put("checkpointId", manifest.checkpointId)
            put("restored", buildJsonArray {
                entries.forEach { entry ->
                    add(buildJsonObject {
                        put("kind", entry.kind)
                        put("targetId", entry.targetId)
                        put("existed", entry.existed)
                    })
                }
            })
        }
    }

    private suspend fun withManifest(
        arguments: JsonObject,
        block: suspend (IpekAgentCheckpointManifest) -> ControlToolResult,
    ): ControlToolResult {
        val checkpointId = arguments.string("checkpointId")
            ?: return failure("invalid_arguments", "checkpointId is required.")
        val manifest = readManifest(checkpointId)
            ?: return failure("checkpoint_not_found", "Checkpoint $checkpointId was not found in the open project.")
        return block(manifest)
    }

    private data class TargetContent(val name: String, val content: String)

    private suspend fun currentContent(kind: String, targetId: String): TargetContent? = when (kind) {
        KIND_WORKFLOW -> repositoryRegistry.workflowRepository?.findWorkflow(targetId)?.let { workflow ->
            // updatedAt moves on every save, so it is left out of the snapshot's revision.
            TargetContent(workflow.name, json.encodeToString(Workflow.serializer(), workflow.copy(updatedAt = 0L)))
        }
        KIND_PROJECT_DOCUMENT -> projectPlanStore.loadPlan()?.let { TargetContent("Project document", it.markdown) }
        // A target id the tool will refuse names nothing here, so the call reports its own error.
        KIND_WORKER_SOURCE -> workerPluginSourceManager.sourceFolderOrNull(targetId)?.takeIf { it.isDirectory }?.let { folder ->
            TargetContent(folder.name, filesJson(folder, ::isWorkerSourceFile))
        }
        KIND_WORKER_FIXTURE -> runCatching { fixtureFolder(targetId) }.getOrNull()?.takeIf { it.isDirectory }?.let { folder ->
            TargetContent(targetId, filesJson(folder) { _, _ -> true })
        }
        KIND_DASHBOARD_SOURCE -> runCatching { dashboardStore(targetId).takeIf { it.hasSource() } }.getOrNull()?.sourceSnapshot()?.let { current ->
            val snapshot = DashboardSourceCheckpointSnapshot(current.source, current.declaration)
            TargetContent(targetId, json.encodeToString(DashboardSourceCheckpointSnapshot.serializer(), snapshot))
        }
        else -> null
    }

    private fun workerSourceFolder(sourceId: String): File =
        workerPluginSourceManager.sourceFolderOrNull(sourceId) ?: throw IllegalArgumentException("No worker source '$sourceId'.")

    /** The folder of fixture `<pluginId>/<fixtureName>` in the worker's source. */
    private fun fixtureFolder(targetId: String): File {
        val target = WorkerFixtureCheckpointTarget(targetId.substringBefore('/'), targetId.substringAfter('/'))
        return File(workerSourceFolder(target.sourceId), "fixtures/" + FixtureStore().normalizeFixtureName(target.caseName))
    }

    private fun dashboardStore(dashboardId: String): DashboardStore {
        val project = SessionHolder.resolveProject(projectRepository) ?: throw IllegalStateException("No project is open.")
        return DashboardStore(project.id, File(project.folderPath), settingsRepository, dashboardId)
    }

    /**
     * A worker source's own files: no build outputs, Gradle caches or wrapper, test fixtures
     * (their own entry kind), chat history or binaries.
     */
    private fun isWorkerSourceFile(path: String, bytes: ByteArray): Boolean =
        path.substringBefore('/') !in setOf(".gradle", "build", "gradle", "fixtures") &&
            path != ".claude/conversation.json" && 0.toByte() !in bytes

    /** The files under [root] that [keep] takes, as one JSON object of relative path to Base64 content. */
    private fun filesJson(root: File, keep: (String, ByteArray) -> Boolean): String =
        json.encodeToString(filesSerializer, files(root, keep).mapValues { Base64.getEncoder().encodeToString(it.value) })

    private fun files(root: File, keep: (String, ByteArray) -> Boolean): Map<String, ByteArray> =
        root.walkTopDown().filter { it.isFile }
            .map { it.relativeTo(root).invariantSeparatorsPath to it.readBytes() }
            .filter { (path, bytes) -> keep(path, bytes) }
            .sortedBy { it.first }
            .toMap()

    /** Puts back the files [keep] takes under [root] as saved, or removes [root] when it did not exist. */
    private fun restoreFiles(root: File, content: String, existed: Boolean, keep: (String, ByteArray) -> Boolean) {
        if (!existed) {
            root.deleteRecursively()
            return
        }
        files(root, keep).keys.forEach { File(root, it).delete() }
        json.decodeFromString(filesSerializer, content).forEach { (path, encoded) ->
            File(root, path).apply { parentFile.mkdirs() }.writeBytes(Base64.getDecoder().decode(encoded))
        }
    }

    /** Refuses to copy a worker or dashboard source that holds a probable credential literal. */
    private fun requireNoCredential(kind: String, targetId: String, current: TargetContent) {
        val texts = when (kind) {
            KIND_WORKER_SOURCE -> json.decodeFromString(filesSerializer, current.content)
                .mapValues { String(Base64.getDecoder().decode(it.value), Charsets.UTF_8) }
            KIND_DASHBOARD_SOURCE -> mapOf(
                "Dashboard.kt" to json.decodeFromString(DashboardSourceCheckpointSnapshot.serializer(), current.content).source,
            )
            else -> return
        }
        texts.forEach { (path, text) ->
            val hit = credentialPatterns.firstNotNullOfOrNull { pattern ->
                pattern.regex.find(text)?.let { HardcodedCredentialHit(pattern.category, text.substring(0, it.range.first).count { c -> c == '\n' } + 1) }
            } ?: return@forEach
            throw AgentCheckpointSafetyException(
                AgentCheckpointSafetyIssue(
                    reason = "credential_literal",
                    entryKind = kind,
                    sourceId = targetId,
                    path = path,
                    lineNumber = hit.lineNumber,
                    credentialCategory = hit.category,
                    message = "$path line ${hit.lineNumber} of $targetId holds a probable ${hit.category.replace('_', ' ')}, " +
                        "so Ipek did not copy it into a checkpoint.",
                ),
            )
        }
    }

    private fun revisionOf(content: String?): String = content?.let { text ->
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    } ?: "absent"

    private fun checkpointsRoot(projectFolder: String) = File(projectFolder, ".agent-checkpoints")

    private fun checkpointDirectory(checkpointId: String): File? {
        if (checkpointId.isBlank() || checkpointId.contains('/') || checkpointId.contains('\\') || checkpointId.contains("..")) return null
        val project = SessionHolder.resolveProject(projectRepository) ?: return null
        return File(checkpointsRoot(project.folderPath), checkpointId).takeIf { it.isDirectory }
    }

    private fun readManifest(checkpointId: String): IpekAgentCheckpointManifest? =
        checkpointDirectory(checkpointId)?.let(::readManifest)

    private fun readManifest(directory: File): IpekAgentCheckpointManifest? =
        File(directory, MANIFEST_FILE).takeIf { it.isFile }?.let { file ->
            runCatching { json.decodeFromString(IpekAgentCheckpointManifest.serializer(), file.readText()) }.getOrNull()
        }

    private fun writeManifest(directory: File, manifest: IpekAgentCheckpointManifest) {
        File(directory, MANIFEST_FILE).writeText(json.encodeToString(IpekAgentCheckpointManifest.serializer(), manifest))
    }

    private fun manifestJson(manifest: IpekAgentCheckpointManifest) =
        json.encodeToJsonElement(IpekAgentCheckpointManifest.serializer(), manifest)

    private fun ok(message: String, details: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = ControlToolResult(
        text = message,
        structuredContent = buildJsonObject {
            put("ok", true)
            put("message", message)
            details()
        },
        isError = false,
    )

    private fun failure(errorCode: String, message: String) = ControlToolResult(
        text = message,
        structuredContent = buildJsonObject {
            put("ok", false)
            put("errorCode", errorCode)
            put("message", message)
        },
        isError = true,
    )

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    private fun objectSchema(required: List<String> = emptyList(), vararg properties: Pair<String, String>) = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            properties.forEach { (name, type) -> putJsonObject(name) { put("type", type) } }
        }
        put("required", buildJsonArray { required.forEach { add(JsonPrimitive(it)) } })
    }

    private companion object {
        const val RESOURCE_PREFIX = "ipek://agent/checkpoints/"
        const val MANIFEST_FILE = "manifest.json"
        const val KIND_WORKFLOW = "workflow"
        const val KIND_PROJECT_DOCUMENT = "project_document"
        const val PROJECT_DOCUMENT_ID = "project_plan_markdown"
        const val KIND_WORKER_SOURCE = "worker_source"
        const val KIND_DASHBOARD_SOURCE = "dashboard_source"
        const val KIND_WORKER_FIXTURE = "worker_fixture"
        /** The dashboard the dashboard tools take when no dashboardId is given. */
        const val DEFAULT_DASHBOARD_ID = "project-dashboard"
        val filesSerializer = MapSerializer(String.serializer(), String.serializer())
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** The tools that change the workflow named by their workflowId argument. */
        val workflowTools = setOf(
            "update_workflow_metadata", "delete_workflow", "add_worker_to_workflow", "add_worker_from_template",
            "add_static_source_node", "update_worker", "remove_worker", "switch_worker_version", "connect_workers",
            "disconnect_workers", "bind_input_sources", "clear_input_binding", "set_workflow_run_start",
            "update_worker_canvas_position", "update_canvas_item_position", "remove_canvas_item",
            "update_workflow_canvas_view", "apply_workflow_patch", "apply_workflow_template",
        )

        /** The tools that change the worker source named by their sourceId argument. */
        val workerSourceTools = setOf("write_worker_source_file", "patch_worker_source_file", "delete_worker_source")

        /** The tools that change a dashboard's source or declaration. */
        val dashboardSourceTools = setOf(
            "create_dashboard_source", "write_dashboard_source", "patch_dashboard_source",
            "set_dashboard_declaration", "set_dashboard_dependencies",
        )

        /** Probable credential literals in source text: the dashboard guard's patterns, in its order, with their categories. */
        val credentialPatterns = listOf("bearer_token", "api_token", "google_api_key", "assigned_secret")
            .zip(CredentialGuard.credentialPatterns, ::HardcodedCredentialPattern)
    }
}
