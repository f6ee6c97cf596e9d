package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ProjectWorkspaceGate
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.redaction.Redactor
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Project tools of the MCP server: which projects exist and which one is open, opening and closing
 * one, and reading and writing files inside the open project's folder. File paths are relative to
 * the project folder and never leave it.
 */
class IpekMcpProjectService(
    private val projectRepository: ProjectRepository,
    private val auditLog: IpekMcpAuditLog? = null,
    private val datastoreSummaryProvider: suspend (String?) -> IpekMcpDatastoreSummary? = { null },
    private val workspaceGate: ProjectWorkspaceGate? = null,
    private val settingsRepository: PreferenceStore? = null,
    private val redactor: Redactor = Redactor(),
) {
    fun listTools(): List<IpekMcpToolDefinition> = toolDefinitions

    // The open project's resource (ipek://project/current) is served by the context service.
    fun listResources(): List<IpekMcpResourceDefinition> = emptyList()

    internal fun readResource(uri: String): IpekMcpProjectResourceResult? = null

    /** Null for a name this service does not own; failures come back as ok=false results. */
    suspend fun callTool(toolName: String, arguments: JsonObject): IpekMcpProjectToolCallResult? {
        if (toolName !in toolNames) return null
        val result = try {
            when (toolName) {
                "get_current_project" -> currentProject()
                "list_projects" -> listProjects()
                "open_project" -> openProject(arguments)
                "close_project" -> closeProject()
                "list_project_files" -> listProjectFiles(arguments)
                "read_project_file" -> readProjectFile(arguments)
                "write_project_file" -> writeProjectFile(arguments)
                else -> throw IllegalArgumentException("Unsupported project tool: $toolName")
            }
        } catch (error: IllegalArgumentException) {
            failure(error.message ?: "Invalid arguments.", "invalid_arguments")
        }
        if (toolName in mutatingToolNames) {
            auditLog?.record(
                toolName = toolName,
                workflowId = null,
                workerId = null,
                destructive = false,
                ok = result.ok,
                errorCode = result.errorCode,
                message = result.message,
            )
        }
        return IpekMcpProjectToolCallResult(result = result, isError = !result.ok)
    }

    private suspend fun currentProject(): IpekMcpProjectResult {
        val current = projectRepository.getCurrentProject()
            ?: return IpekMcpProjectResult(
                ok = true,
                message = "No project is open. Call list_projects, then open_project, or ask the user to open one.",
            )
        val projectData = runCatching { datastoreSummaryProvider(current.id) }.getOrNull()
        return IpekMcpProjectResult(
            ok = true,
            message = "The open project is \"${current.name}\".",
            currentProjectId = current.id,
            projects = listOf(current.toSummary(current)),
            projectData = projectData,
        )
    }

    private suspend fun listProjects(): IpekMcpProjectResult {
        val current = projectRepository.getCurrentProject()
        val projects = projectRepository.observeProjects().first()
            .sortedWith(IpekMcpProjectServiceNameComparator(IpekMcpProjectServiceCurrentFirstComparator(current)))
        return IpekMcpProjectResult(
            ok = true,
            message = if (projects.isEmpty()) "No saved projects." else "${projects.size} saved project(s).",
            currentProjectId = current?.id,
            projects = projects.map { it.toSummary(current) },
        )
    }

    private suspend fun openProject(arguments: JsonObject): IpekMcpProjectResult {
        val projectId = arguments.text("projectId")
        val name = arguments.text("name")
        require(projectId != null || name != null) { "open_project requires projectId or name." }
        val projects = projectRepository.observeProjects().first()
        val project = projectId?.let { id -> projects.firstOrNull { it.id == id } }
            ?: name?.let { wanted -> projects.firstOrNull { it.name.equals(wanted, ignoreCase = true) } }
            ?: return failure("No saved project matches ${projectId ?: name}. Call list_projects for exact IDs.", "project_not_found")
        val gate = workspaceGate
            ?: return failure("The Ipek project workspace is not ready to open or close projects.", "workspace_not_ready")
        return gate.openProject(project).fold(
            onSuccess = {
                IpekMcpProjectResult(
                    ok = true,
                    message = "Opened project \"${project.name}\".",
                    currentProjectId = project.id,
                    projects = listOf(project.toSummary(project)),
                )
            },
            onFailure = { error ->
                failure(error.message ?: "Ipek could not open the project.", "open_project_failed")
            },
        )
    }

    private suspend fun closeProject(): IpekMcpProjectResult {
        val current = projectRepository.getCurrentProject()
            ?: return IpekMcpProjectResult(ok = true, message = "No project is open.")
        projectRepository.clearCurrentProject()
        return IpekMcpProjectResult(ok = true, message = "Closed project \"${current.name}\".")
    }

    private suspend fun listProjectFiles(arguments: JsonObject): IpekMcpProjectResult = withContext(Dispatchers.IO) {
        val (project, root) = openProjectRoot() ?: return@withContext noProject()
        val start = resolveInside(root, arguments.text("path") ?: ".")
            ?: return@withContext failure("The path must stay inside the project folder.", "invalid_path")
        if (!start.isDirectory) return@withContext failure("No folder at ${relative(root, start)}.", "file_not_found")
        val limit = (arguments.int("maxEntries") ?: DefaultMaxEntries).coerceIn(1, MaxEntries)
        val entries = start.walkTopDown()
            .filter { it != start }
            .sortedBy { relative(root, it) }
            .map { file ->
                IpekMcpProjectFileEntry(
                    path = relative(root, file),
                    kind = if (file.isDirectory) "directory" else "file",
                    sizeBytes = file.takeIf { it.isFile }?.length(),
                    modifiedAt = file.lastModified(),
                )
            }
            .take(limit + 1)
            .toList()
        IpekMcpProjectResult(
            ok = true,
            message = "Files in project \"${project.name}\" under ${relative(root, start)}.",
            currentProjectId = project.id,
            files = entries.take(limit),
            filesTruncated = entries.size > limit,
        )
    }

    private suspend fun readProjectFile(arguments: JsonObject): IpekMcpProjectResult = withContext(Dispatchers.IO) {
        val (project, root) = openProjectRoot() ?: return@withContext noProject()
        val path = arguments.text("path") ?: throw IllegalArgumentException("read_project_file requires path.")
        val file = resolveInside(root, path)
            ?: return@withContext failure("The path must stay inside the project folder.", "invalid_path")
        if (!file.isFile) return@withContext failure("No file at ${relative(root, file)}.", "file_not_found")
        val maxBytes = (arguments.int("maxBytes") ?: DefaultMaxReadBytes).coerceIn(1, MaxReadBytes)
        val bytes = file.readBytes()
        val head = if (bytes.size > maxBytes) bytes.copyOf(utf8Cut(bytes, maxBytes)) else bytes
        // A file that is not UTF-8 text is described without content.
        val text = decodeUtf8(head)
        val redacted = text?.let(redactor::redact)
        IpekMcpProjectResult(
            ok = true,
            message = "Read ${relative(root, file)} from project \"${project.name}\".",
            currentProjectId = project.id,
            file = IpekMcpProjectFileContent(
                path = relative(root, file),
                totalBytes = bytes.size.toLong(),
                sha256 = sha256(bytes),
                encoding = if (text != null) "utf-8" else "binary",
                content = redacted,
                truncated = bytes.size > maxBytes,
                redacted = redacted != null && redacted != text,
            ),
        )
    }

    private suspend fun writeProjectFile(arguments: JsonObject): IpekMcpProjectResult = withContext(Dispatchers.IO) {
        val (project, root) = openProjectRoot() ?: return@withContext noProject()
        val path = arguments.text("path") ?: throw IllegalArgumentException("write_project_file requires path.")
        val content = (arguments["content"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException("write_project_file requires content as a string.")
        val file = resolveInside(root, path)?.takeIf { it != root }
            ?: return@withContext failure("The path must name a file inside the project folder.", "invalid_path")
        val overwrite = (arguments["overwrite"] as? JsonPrimitive)?.booleanOrNull ?: false
        if (file.isDirectory) return@withContext failure("${relative(root, file)} is a folder.", "invalid_path")
        if (file.exists() && !overwrite) {
            return@withContext failure("${relative(root, file)} already exists. Pass overwrite=true to replace it.", "file_exists")
        }
        file.parentFile?.mkdirs()
        val bytes = content.toByteArray(Charsets.UTF_8)
        file.writeBytes(bytes)
        IpekMcpProjectResult(
            ok = true,
            message = "Wrote ${bytes.size} bytes to ${relative(root, file)} in project \"${project.name}\".",
            currentProjectId = project.id,
            file = IpekMcpProjectFileContent(
                path = relative(root, file),
                totalBytes = bytes.size.toLong(),
                sha256 = sha256(bytes),
                encoding = "utf-8",
            ),
        )
    }

    private fun openProjectRoot(): Pair<Project, File>? {
        val project = projectRepository.getCurrentProject() ?: return null
        return project to File(project.folderPath).canonicalFile
    }

    // Resolves [path] against [root] and refuses anything that ends up outside it, such as "../x"
    // or an absolute path elsewhere.
    private fun resolveInside(root: File, path: String): File? {
        val candidate = File(path).let { if (it.isAbsolute) it else File(root, path) }.canonicalFile
        return candidate.takeIf { it == root || it.path.startsWith(root.path + File.separator) }
    }

    private fun relative(root: File, file: File): String =
        file.relativeTo(root).invariantSeparatorsPath.ifEmpty { "." }

    private fun decodeUtf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }

    // Moves a cut point back to the start of the UTF-8 character it falls inside, by at most 3 bytes.
    private fun utf8Cut(bytes: ByteArray, limit: Int): Int {
        var cut = limit
        while (cut > 0 && limit - cut < 3 && (bytes[cut].toInt() and 0xC0) == 0x80) cut--
        return cut
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun noProject(): IpekMcpProjectResult =
        failure("No project is open. Open a project before using project files.", "no_project_open")

    private fun failure(message: String, errorCode: String): IpekMcpProjectResult =
        IpekMcpProjectResult(ok = false, message = message, errorCode = errorCode)

    private fun Project.toSummary(current: Project?): IpekMcpProjectSummary = IpekMcpProjectSummary(
        id = id,
        name = name,
        folderPath = folderPath,
        createdAt = createdAt,
        updatedAt = updatedAt,
        lastOpenedAt = lastOpenedAt,
        workflowCount = runCatching { projectRepository.countWorkflows2(id) }.getOrDefault(0),
        isCurrent = id == current?.id,
    )

    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    private fun JsonObject.int(name: String): Int? = (this[name] as? JsonPrimitive)?.intOrNull

    companion object {
        private const val DefaultMaxEntries = 500
        private const val MaxEntries = 2_000
        private const val DefaultMaxReadBytes = 200_000
        private const val MaxReadBytes = 1_000_000

        private val mutatingToolNames = setOf("open_project", "close_project", "write_project_file")

        private val toolDefinitions = listOf(
            IpekMcpToolDefinition(
                name = "get_current_project",
                description = "The project open in Ipek right now, with its folder and a summary of its Project DB. " +
                    "Says so when no project is open.",
                inputSchema = objectSchema {},
            ),
            IpekMcpToolDefinition(
                name = "list_projects",
                description = "Every saved Ipek project with its ID, folder and workflow count; the open one first.",
                inputSchema = objectSchema {},
            ),
            IpekMcpToolDefinition(
                name = "open_project",
                description = "Open a saved project in Ipek by exact projectId (or by name). Needs the open/close " +
                    "projects permission. Cannot create or delete projects.",
                inputSchema = objectSchema {
                    property("projectId", "string", "Exact project ID from list_projects.")
                    property("name", "string", "Project name, used when projectId is not given.")
                },
                readOnlyHint = false,
                idempotentHint = false,
            ),
            IpekMcpToolDefinition(
                name = "close_project",
                description = "Close the project open in Ipek. Needs the open/close projects permission.",
                inputSchema = objectSchema {},
                readOnlyHint = false,
                idempotentHint = false,
            ),
            IpekMcpToolDefinition(
                name = "list_project_files",
                description = "Files and folders inside the open project's folder, as paths relative to it.",
                inputSchema = objectSchema {
                    property("path", "string", "Folder to list, relative to the project folder (default the whole project).")
                    property("maxEntries", "integer", "Entry cap (default 500, max 2000).")
                },
            ),
            IpekMcpToolDefinition(
                name = "read_project_file",
                description = "Read one file inside the open project's folder. UTF-8 text comes back with credentials " +
                    "redacted; other files are described by size and SHA-256 only.",
                inputSchema = objectSchema(required = listOf("path")) {
                    property("path", "string", "File path relative to the project folder.")
                    property("maxBytes", "integer", "Byte cap for the returned content (default 200000, max 1000000).")
                },
            ),
            IpekMcpToolDefinition(
                name = "write_project_file",
                description = "Write a UTF-8 text file inside the open project's folder. An existing file is replaced " +
                    "only with overwrite=true.",
                inputSchema = objectSchema(required = listOf("path", "content")) {
                    property("path", "string", "File path relative to the project folder.")
                    property("content", "string", "Full UTF-8 file content.")
                    property("overwrite", "boolean", "Replace an existing file.")
                },
                readOnlyHint = false,
                idempotentHint = false,
            ),
        )

        val toolNames: Set<String> = toolDefinitions.map { it.name }.toSet()

        private fun objectSchema(
            required: List<String> = emptyList(),
            properties: JsonObjectBuilder.() -> Unit,
        ): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties", properties)
            if (required.isNotEmpty()) put("required", buildJsonArray { required.forEach { add(JsonPrimitive(it)) } })
        }

        private fun JsonObjectBuilder.property(name: String, type: String, description: String) {
            putJsonObject(name) {
                put("type", type)
                put("description", description)
            }
        }
    }
}
