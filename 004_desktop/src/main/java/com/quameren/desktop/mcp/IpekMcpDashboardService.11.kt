package com.quameren.desktop.mcp

import com.quameren.dashboard.sdk.SortDirection
import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.DashboardParameterDeclaration
import com.quameren.desktop.dashboard.DashboardQueryMetric
import com.quameren.desktop.dashboard.DashboardRenderOutput
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.DashboardTrustedManifest
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class IpekMcpDashboardService {
    private suspend fun previewRender(params: JsonObject): ControlToolResult {
        val maxHtml = int(params, "maxHtmlChars") ?: 160_000
        require(maxHtml in 1..1_000_000) { "maxHtmlChars must be between 1 and 1000000." }
        val store = currentStore(params) ?: return noProject()
        val root = currentProjectRoot() ?: return noProject()
        // Selección de origen: candidato o activo. Sin source se prefiere el candidato y, si no hay,
        // se usa el activo.
        val source = text(params, "source")?.lowercase()
        require(source == null || source == "candidate" || source == "active") {
            "source must be \"candidate\" or \"active\"."
        }
        val candidate = if (source == "active") null else store.candidateManifest()
        // The active manifest is loaded only when no candidate was chosen, so source="candidate"
        // never falls back to the live dashboard.
        val active = if (candidate == null && source != "candidate") store.activeManifest() else null
        val manifest = candidate ?: active ?: return failure(
            "dashboard_candidate_missing",
            when (source) {
                "candidate" -> "There is no built, unactivated candidate. Build one to preview changes, or preview the live dashboard with source=\"active\"."
                "active" -> "No dashboard is active on this computer yet. Build, preview and activate a candidate first."
                else -> "Nothing to preview: build and validate a dashboard candidate on this computer first."
            },
        )
        // This is derived from the manifest actually picked, so an omitted source reports "active"
        // whenever no candidate exists.
        val chosenSource = if (candidate != null) "candidate" else "active"
        val page = text(params, "page") ?: manifest.pages.first()
        require(page in manifest.pages) { "Page '$page' is not declared by this ${if (candidate != null) "candidate" else "dashboard"}." }
        // Missing settings block both data and ordinary dashboards, before any parameter is
        // inspected.
        val missing = missingRequiredSettings(store, manifest)
        if (missing.isNotEmpty()) {
            return failure(
                "dashboard_settings_required",
                "Open Dashboard settings and configure: ${missing.joinToString { it.name }}. Then preview again.",
            )
        }
        // A missing or non-object "parameters" value is treated as no parameters.
        val rawParameters = params["parameters"] as? JsonObject ?: emptyMap<String, JsonElement>()
        require(rawParameters.size <= 100) { "Preview supports at most 100 view parameters." }
        // Data dashboards receive the raw JSON, so the name and value checks below apply only to
        // ordinary dashboards.
        if (manifest.isDataDashboard) {
            return previewDataDashboard(
                store, root, manifest, chosenSource, page, JsonObject(rawParameters), maxHtml,
            )
        }
        val parameters = rawParameters.entries.associate { (name, value) ->
            require(name.length in 1..80 && !name.startsWith("_ipek_")) { "Invalid preview parameter name." }
            val primitive = value as? JsonPrimitive ?: throw IllegalArgumentException(
                "Preview parameter values must be bounded strings.",
            )
            require(primitive.isString && primitive.content.length <= 2_000) {
                "Preview parameter values must be bounded strings."
            }
            name to primitive.content
        }
        // Reserved keys stay out of the query map but still drive sort, direction, offset and
        // search below.
        val controlParameters = parameters.filterKeys { it !in ViewState.RESERVED_QUERY_KEYS }
        val query = controlParameters.mapValues { (_, value) -> listOf(value) }
        val state = ViewState(
            page = page,
            sort = parameters["sort"],
            sortDirection = if (parameters["dir"] == "desc") SortDirection.DESC else SortDirection.ASC,
            query = query,
            offset = parameters["offset"]?.toIntOrNull()?.coerceIn(0, 1_000_000) ?: 0,
            searchQuery = parameters["q"],
        )
        val output = if (candidate != null) {
            renderCandidate(store, root, manifest, page, state)
        } else {
            renderActive(store, root, manifest, page, state)
        }
        val html = output.html.take(maxHtml)
        val message = if (candidate != null) {
            "Rendered candidate page '$page'."
        } else {
            "Rendered the active dashboard's page '$page' (no candidate is pending)."
        }
        return ok(
            message,
            buildJsonObject {
                put("dashboardId", store.dashboardId)
                put("page", page)
                put("source", chosenSource)
                put("artifactHash", manifest.artifactHash)
                put("html", html)
                put("htmlTotalChars", output.html.length)
                // For example, 200000 characters with the default limit return 160000,
                // htmlTotalChars 200000 and htmlTruncated true.
                put("htmlTruncated", html.length < output.html.length)
                put("authoredCss", output.authoredCss?.take(40_000))
                put("authoredJavascript", output.authoredJavascript)
                put("javascriptExecuted", false)
                put(
                    "validation",
                    buildJsonObject {
                        put("accepted", output.validation.accepted)
                        put("unknownClasses", buildJsonArray {
                            // Sorting keeps the array order stable between runs.
                            output.validation.unknownClasses.sorted().forEach { add(JsonPrimitive(it)) }
                        })
                    },
                )
                put("queries", buildJsonArray { output.queries.forEach { add(it.json()) } })
            },
            "Artifact hash: ${manifest.artifactHash}\nHTML: ${output.html.length} characters; queries: ${output.queries.size}.",
        )
    }
}
