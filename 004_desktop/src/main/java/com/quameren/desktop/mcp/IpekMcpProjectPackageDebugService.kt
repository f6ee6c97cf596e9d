package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReadResult
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReader
import com.quameren.desktop.domain.projectpackage.ExportOutcome
import com.quameren.desktop.domain.projectpackage.PackageExporter
import com.quameren.desktop.domain.projectpackage.ProjectImportRequest
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import com.quameren.desktop.domain.projectpackage.ProjectPackageOutcome
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Debug tools for the project package round trip: export a project to an .ipekproj file, read a
 * package back, import it as a new project, and delete a project. They exist only when the app
 * runs with -Dipek.mcp.projectPackageDebug=true ([enabled]); the app builds no instance otherwise.
 * The last export is remembered in the settings so an import can default to it.
 */
class IpekMcpProjectPackageDebugService(
    private val repository: ProjectRepository,
    private val packageExporter: PackageExporter,
    private val packageImporter: ProjectPackageImporter,
    private val packageReader: ProjectPackageReader,
    private val sessionFactory: ProjectSessionFactory? = null,
    private val settingsRepository: SettingsRepository? = null,
) {
    fun listTools(): List<IpekMcpToolDefinition> = toolDefinitions

    /** Null for a tool this service does not own. */
    suspend fun callTool(toolName: String, arguments: JsonObject): ControlToolResult? {
        if (toolName !in toolNames) return null
        return try {
            when (toolName) {
                "debug_export_project" -> exportProject(arguments)
                "debug_inspect_project_package" -> inspectPackage(arguments)
                "debug_import_project" -> importProject(arguments)
                "debug_delete_project" -> deleteProject(arguments)
                else -> throw IllegalArgumentException("Unsupported debug tool: $toolName")
            }
        } catch (error: IllegalArgumentException) {
            failure(error.message ?: "Invalid arguments.", "invalid_arguments")
        }
    }

    private suspend fun exportProject(arguments: JsonObject): ControlToolResult {
        val project = projectArg(arguments)
        val target = File(requireText(arguments, "path"))
        require(target.name.endsWith(PackageExtension)) { "path must end with $PackageExtension." }
        return when (val outcome = packageExporter.exportProject(project.id, target, text(arguments, "displayName").orEmpty())) {
            is ExportOutcome.Failed -> failure("Export failed at ${outcome.stage}: ${outcome.reason}", "export_failed")
            is ExportOutcome.Written -> {
                settingsRepository?.putString(LastPackagePathKey, outcome.file.absolutePath)
                settingsRepository?.putString(LastPackageShaKey, outcome.sha256)
                success("Exported '${project.name}' to ${outcome.file.absolutePath} (${outcome.bytes} bytes).") {
                    put("projectId", project.id)
                    put("path", outcome.file.absolutePath)
                    put("bytes", outcome.bytes)
                    put("sha256", outcome.sha256)
                    put("workflowCount", outcome.manifest.contents.workflows.size)
                }
            }
        }
    }

    private fun inspectPackage(arguments: JsonObject): ControlToolResult {
        val file = packageFile(arguments)
        return when (val result = packageReader.inspectFile(file, ReleaseConfig.version)) {
            is ProjectPackageReadResult.Failure -> failure("The package cannot be read: ${result.reason}", result.code)
            is ProjectPackageReadResult.Success -> {
                val preview = result.preview
                success("Package '${preview.displayName}': ${preview.manifest.contents.workflows.size} workflow(s).") {
                    put("path", preview.file.absolutePath)
                    put("sha256", preview.packageSha256)
                    put("displayName", preview.displayName)
                    put("bytes", preview.packageBytes)
                    put("workflowCount", preview.manifest.contents.workflows.size)
                    put("bundledWorkers", buildJsonArray { preview.bundledWorkerManifests.keys.sorted().forEach { add(JsonPrimitive(it)) } })
                    put("needsCatalogVerification", preview.needsCatalogVerification)
                }
            }
        }
    }

    private suspend fun importProject(arguments: JsonObject): ControlToolResult {
        val file = packageFile(arguments)
        val sha = text(arguments, "sha256")
            ?: settingsRepository?.getStringOrNull(LastPackageShaKey)?.takeIf { file.absolutePath == lastPackagePath() }
            ?: throw IllegalArgumentException("sha256 is required (debug_inspect_project_package gives it).")
        val request = ProjectImportRequest(
            file = file,
            expectedPackageSha256 = sha,
            projectName = requireText(arguments, "projectName"),
            parentFolder = requireText(arguments, "parentFolder"),
            activateDashboards = (arguments["activateDashboards"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
        return when (val outcome = packageImporter.importPackage(request)) {
            is ProjectPackageOutcome.Failed -> failure(
                "Import failed at ${outcome.stage}: ${outcome.reason}" +
                    (outcome.projectKept?.let { " (project '${it.name}' was kept)" } ?: ""),
                outcome.code,
            )
            is ProjectPackageOutcome.Imported -> success("Imported '${outcome.project.name}' into ${outcome.project.folderPath}.") {
                put("projectId", outcome.project.id)
                put("folderPath", outcome.project.folderPath)
                put("warnings", buildJsonArray { outcome.warnings.forEach { add(JsonPrimitive(it)) } })
            }
        }
    }

    /** Removes the project from Ipek; the project open in the app is refused. */
    private suspend fun deleteProject(arguments: JsonObject): ControlToolResult {
        val project = projectArg(arguments)
        if (repository.getCurrentProject()?.id == project.id) {
            return failure("Project '${project.name}' is open; close it before deleting it.", "project_open")
        }
        // Counted on a session of its own, which is released before the project goes.
        val workflowCount = sessionFactory?.let { factory ->
            factory.findSession(project.id)?.let { session ->
                factory.withSession(session) { session.workflowRepository?.observeWorkflows()?.first()?.size }
            }
        }
        return repository.deleteProject(project.id).fold(
            onSuccess = {
                success("Deleted project '${project.name}'" + (workflowCount?.let { " with $it workflow(s)" } ?: "") + ".") {
                    put("projectId", project.id)
                    workflowCount?.let { put("workflowCount", it) }
                }
            },
            onFailure = { failure("Project '${project.name}' could not be deleted: ${it.message}", "delete_failed") },
        )
    }

    private fun projectArg(arguments: JsonObject) = requireText(arguments, "projectId").let { id ->
        repository.findProjectById(id) ?: throw IllegalArgumentException("Project not found: $id")
    }

    private fun lastPackagePath(): String? = settingsRepository?.getStringOrNull(LastPackagePathKey)

    private fun packageFile(arguments: JsonObject): File {
        val file = File(text(arguments, "path") ?: lastPackagePath() ?: throw IllegalArgumentException("path is required."))
        require(file.isFile) { "No package at ${file.absolutePath}." }
        return file
    }

    private fun text(arguments: JsonObject, name: String): String? =
        (arguments[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun requireText(arguments: JsonObject, name: String): String =
        text(arguments, name) ?: throw IllegalArgumentException("$name is required.")

    private fun success(message: String, fields: JsonObjectBuilder.() -> Unit) = ControlToolResult(
        text = message,
        structuredContent = buildJsonObject {
            put("ok", true)
            put("message", message)
            fields()
        },
        isError = false,
    )

    private fun failure(message: String, errorCode: String) = ControlToolResult(
        text = message,
        structuredContent = buildJsonObject {
            put("ok", false)
            put("message", message)
            put("errorCode", errorCode)
        },
        isError = true,
    )

    companion object {
        /** Read once per call from the JVM system property ipek.mcp.projectPackageDebug. */
        val enabled: Boolean
            get() = java.lang.Boolean.getBoolean("ipek.mcp.projectPackageDebug")

        private const val PackageExtension = ".ipekproj"
        private const val LastPackagePathKey = "mcp.debug.lastProjectPackagePath"
        private const val LastPackageShaKey = "mcp.debug.lastProjectPackageSha256"

        private fun schema(required: List<String>, properties: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties", properties)
            put("required", buildJsonArray { required.forEach { add(JsonPrimitive(it)) } })
        }

        private fun JsonObjectBuilder.property(name: String, type: String, description: String) {
            putJsonObject(name) {
                put("type", type)
                put("description", description)
            }
        }

        private val toolDefinitions = listOf(
            IpekMcpToolDefinition(
                name = "debug_export_project",
                description = "Debug: export a project to an .ipekproj package file.",
                inputSchema = schema(listOf("projectId", "path")) {
                    property("projectId", "string", "Project ID.")
                    property("path", "string", "Target file ending in .ipekproj.")
                    property("displayName", "string", "Package name (default the project's name).")
                },
                readOnlyHint = false,
                idempotentHint = false,
            ),
            IpekMcpToolDefinition(
                name = "debug_inspect_project_package",
                description = "Debug: read an .ipekproj package (default the last export) and report its contents and SHA-256.",
                inputSchema = schema(emptyList()) {
                    property("path", "string", "Package file.")
                },
            ),
            IpekMcpToolDefinition(
                name = "debug_import_project",
                description = "Debug: import an .ipekproj package (default the last export) as a new project.",
                inputSchema = schema(listOf("projectName", "parentFolder")) {
                    property("path", "string", "Package file.")
                    property("sha256", "string", "The package's SHA-256 from debug_inspect_project_package.")
                    property("projectName", "string", "Name of the new project.")
                    property("parentFolder", "string", "Folder the project folder is created in.")
                    property("activateDashboards", "boolean", "Activate the package's dashboards.")
                },
                readOnlyHint = false,
                idempotentHint = false,
            ),
            IpekMcpToolDefinition(
                name = "debug_delete_project",
                description = "Debug: delete a project that is not open.",
                inputSchema = schema(listOf("projectId")) {
                    property("projectId", "string", "Project ID.")
                },
                readOnlyHint = false,
                destructiveHint = true,
                idempotentHint = false,
            ),
        )

        private val toolNames = toolDefinitions.map { it.name }.toSet()
    }
}
