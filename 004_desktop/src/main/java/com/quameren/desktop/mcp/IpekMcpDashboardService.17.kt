package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.dashboard.DashboardGuides
import com.quameren.desktop.dashboard.DashboardParameterDeclaration
import com.quameren.desktop.dashboard.DashboardSourceSnapshot
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.DashboardStore2
import com.quameren.desktop.dashboard.DashboardTrustedManifest
import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class IpekMcpDashboardService(
    private val projectRepository: ProjectRepository,
    private val settingsRepository: SettingsRepository,
) {

    // Looks at most 8 levels down the cause chain for a datastore error.
    private fun Throwable.datastoreCause(): DatastoreException? =
        generateSequence(this) { it.cause }
            .take(8)
            .filterIsInstance<DatastoreException>()
            .firstOrNull()

    /**
     * missingObject is written only when present, and datastoreNextActions is left out when the
     * list is empty.
     */
    private fun dataDependencyDetails(error: DatastoreException): JsonObject = buildJsonObject {
        put("failedStage", "data_dependency")
        put("datastoreErrorCode", error.errorCode)
        error.missingObject?.let { put("missingObject", it) }
        if (error.nextActions.isNotEmpty()) {
            putJsonArray("datastoreNextActions") {
                for (action in error.nextActions) add(JsonPrimitive(action))
            }
        }
    }

    private fun sourceMutationResult(
        message: String,
        store: DashboardStore,
        snapshot: DashboardSourceSnapshot,
    ): ControlToolResult = ok(
        message,
        buildJsonObject {
            put("dashboardId", store.dashboardId)
            put("contentHash", snapshot.contentHash)
            put("sourceRevision", snapshot.sourceRevision)
            put("declaration", json(snapshot.declaration))
            // Tells the caller which tool to run after a source change.
            put("nextAction", "build_dashboard_candidate")
        },
        "Source revision: ${snapshot.sourceRevision}\nContent hash: ${snapshot.contentHash}",
    )

    /**
     * Returns null when no project is open. The path is canonicalised, so links and relative parts
     * are resolved.
     */
    private fun currentProjectRoot(): File? =
        SessionHolder.currentProject(projectRepository)?.folderPath?.let { File(it).canonicalFile }

    /**
     * Returns null when no project is open, so callers can answer with noProject().
     */
    private fun currentStore(arguments: JsonObject): DashboardStore? =
        SessionHolder.currentProject(projectRepository)?.let { project ->
            val root = File(project.folderPath).canonicalFile
            val dashboardId = arguments.dashboardId()
            // Checks the dashboard id before the store is opened.
            DashboardStore2(root).requireDashboard(dashboardId)
            DashboardStore(project.id, root, settingsRepository, dashboardId)
        }

    private fun noProject(): ControlToolResult =
        failure("no_project_open", "Open a project before using dashboard tools.")

    private fun styleGuide(arguments: JsonObject): ControlToolResult {
        val symbol = arguments.text("symbol")
        // A symbol lookup takes precedence, and any section argument is ignored.
        if (symbol != null) {
            val entries = DashboardGuides.sdkSource.lookup(symbol)
            if (entries.isEmpty()) return failure(
                "symbol_not_found",
                "No dashboard SDK declaration is named '$symbol'. " +
                    "Call get_dashboard_style_guide with section=\"api\" for the index.",
            )
            // maxChars is clamped to 1,000..60,000 and defaults to 16,000, so 500 becomes 1,000
            // and 100,000 becomes 60,000. At most 8 entries are rendered, though the message
            // reports the full match count.
            val text = DashboardGuides.sdkSource.render(
                entries.take(8),
                maxCharacters = arguments.int("maxChars")?.coerceIn(1_000, 60_000) ?: 16_000,
            )
            return ok(
                "Loaded ${entries.size} dashboard SDK declaration(s) named '$symbol'.",
                buildJsonObject {
                    put("section", "api")
                    put("symbol", symbol)
                    put("reference", text)
                },
                text,
            )
        }

        // Section names match without regard to case, and a missing section falls back to the
        // guide.
        val section = arguments.text("section")?.lowercase() ?: "guide"
        val content = when (section) {
            "guide" -> return ok(
                "Loaded the dashboard authoring guide.",
                buildJsonObject {
                    put("section", "guide")
                    put("guide", DashboardAgentStyleGuide)
                    putJsonObject("runtimeSupport") {
                        put("dataDashboards", true)
                        put("viewRuntimeContract", 2)
                        put("authoredJavaScript", true)
                        put("javascriptWithActions", true)
                        put("executedPreview", true)
                        put("authoredTypeScript", false)
                        put("multiFileFrontend", false)
                        put("runtimeLibraryLoading", false)
                        put("interactiveSnapshotPreparation", true)
                        put("mcpSnapshotPreparation", true)
                        put("interactiveQueryRouting", false)
                        put("remotePublishing", true)
                        put("publishingDestination", "ipek_hosted_moderated")
                        put("javascriptDiagnostics", "executed_preview_with_error_text")
                        put(
                            "browserSdkCapabilities",
                            JsonArray(listOf(JsonPrimitive("ipek-view-runtime-2"))),
                        )
                        put("interactiveRuntimeStatus", "javafx_opaque_frame_with_trusted_parent")
                        put("engine", "JavaFX WebView (WebKit)")
                        put("sharedFxThreadHangRisk", true)
                    }
                },
                DashboardAgentStyleGuide,
            )
            "markup" -> DashboardGuides.describeMarkupRules()
            "css" -> DashboardGuides.describeCss()
            "view" -> DashboardGuides.describeDataDashboard()
            "pages" -> DashboardAgentPageGuide
            "libraries" -> DashboardGuides.describeBuild()
            "api" -> DashboardGuides.describeApi()
            else -> return failure(
                "invalid_argument",
                "Unknown dashboard reference section '$section'. Choose one of: " +
                    DashboardGuides.sectionNames.joinToString() + ".",
            )
        }
        return ok(
            "Loaded the dashboard $section reference.",
            buildJsonObject {
                put("section", section)
                put("reference", content)
            },
            content,
        )
    }

    /**
     * The ok and message fields come first in the map, so caller keys of the same name win. The
     * detail line is appended only when it is not blank.
     */
    private fun ok(
        message: String,
        structuredContent: JsonObject,
        detail: String = "",
    ): ControlToolResult = ControlToolResult(
        text = buildString {
            append(message)
            if (detail.isNotBlank()) append('\n').append(detail)
        },
        structuredContent = JsonObject(
            mapOf("ok" to JsonPrimitive(true), "message" to JsonPrimitive(message)) +
                structuredContent,
        ),
        isError = false,
    )

    /**
     * Each detail value in the text is cut to 300 characters, and the message to 1,000 only in
     * structured content. Detail keys are written last, so a detail named ok, errorCode or message
     * replaces that field.
     */
    private fun failure(
        code: String,
        message: String,
        details: JsonObject = JsonObject(emptyMap()),
    ): ControlToolResult = ControlToolResult(
        text = buildString {
            append(message)
            append("\nError code: ").append(code)
            for ((key, value) in details) {
                // Primitives print without JSON quotes; arrays and objects print as JSON text.
                val rendered = (value as? JsonPrimitive)?.content ?: value.toString()
                append('\n').append(key).append(": ").append(rendered.take(300))
            }
        },
        structuredContent = buildJsonObject {
            put("ok", false)
            put("errorCode", code)
            put("message", message.take(1_000))
            for ((key, value) in details) put(key, value)
        },
        isError = true,
    )

    private fun missingRequiredSettings(
        store: DashboardStore,
        manifest: DashboardTrustedManifest,
    ): List<DashboardParameterDeclaration> =
        manifest.parameters.filter {
            // A required parameter whose setting is whitespace-only counts as missing, just like
            // an absent one.
            it.required && store.settingValue(it.propertyName, manifest).isNullOrBlank()
        }

    /**
     * An empty list gives an empty string, so the result can be appended to any sentence.
     * Otherwise it starts with a space.
     */
    private fun missingGrantsSentence(missing: List<String>): String =
        if (missing.isEmpty()) ""
        else " Actions that need ${missing.joinToString(", ")} will be refused until the user " +
            "grants them in this dashboard's Settings page on this computer; tell the user what to tick."
}
