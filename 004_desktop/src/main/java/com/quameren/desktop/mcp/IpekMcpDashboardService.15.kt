package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.DashboardDataService
import com.quameren.desktop.dashboard.DashboardLoader
import com.quameren.desktop.dashboard.DashboardRunSerializer
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.DashboardTrustedManifest
import com.quameren.desktop.dashboard.DashboardViewChecker
import com.quameren.desktop.dashboard.DashboardViewState
import com.quameren.desktop.dashboard.loadView
import com.quameren.desktop.dashboard.reportJson
import com.quameren.desktop.datastore.ProjectDbStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

class IpekMcpDashboardService(
    internal val datastore: ProjectDbStore,
    private val viewRunner: DashboardViewChecker,
    private val dataService: DashboardDataService,
) {
    private companion object {
        private const val SOURCE_CANDIDATE = "candidate"
    }

    private val buildMutex = Mutex()

    private suspend fun previewDataDashboard(store: DashboardStore, file: File, manifest: DashboardTrustedManifest, source: String, page: String, modelParams: JsonObject, maxElementsRequested: Int): ControlToolResult {
        // Keeps the parameters in the model's key order.
        val params = LinkedHashMap<String, List<String>>()
        for ((name, element) in modelParams) {
            // Names must be 1 to 80 characters, and the "_ipek_" prefix is refused for every
            // caller-supplied name.
            if (name.length !in 1..80 || name.startsWith("_ipek_")) throw IllegalArgumentException("Invalid preview parameter name.")
            params[name] = when (element) {
                is JsonPrimitive -> (element.takeIf { it.isString }?.content ?: throw IllegalStateException("Preview parameter values must be strings.")).let(::listOf)
                is JsonArray -> buildList { for (item in element) add((item as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalStateException("Preview parameter values must be strings.")) }
                else -> throw IllegalStateException("Preview parameter values must be strings or lists of strings.")
            }
            // Each parameter needs 1 to 50 values of at most 2000 characters each, so an empty
            // array is rejected.
            if (params[name]!!.size !in 1..50 || params[name]!!.any { it.length > 2000 })
                throw IllegalArgumentException("Preview parameter values must be bounded strings.")
        }
        val viewState = DashboardViewState(page, params)
        // A candidate loads straight from the store; any other source loads its copy under the build lock.
        val runtime = if (source == SOURCE_CANDIDATE) {
            DashboardLoader.load(manifest, store.directory, store)
        } else {
            buildMutex.withLock { DashboardLoader.loadCopy(manifest, store.copyFileFor(manifest), store) }
        }
        // The runtime is closed once the view is loaded, even if loading throws.
        val modelJson = runtime.use { project ->
            loadView(viewRunner, dataService, file, store.dashboardId, manifest, project.createView(), dashboardTitle(file, store.dashboardId), datastore, store.availabilityOf(manifest), viewStates = listOf(viewState))
        }
        // One view state is passed in, so exactly one report is expected; `single()` throws
        // otherwise.
        val report = modelJson.items.single()
        val json = buildJsonObject {
            put("dashboardId", store.dashboardId); put("page", page); put("source", source); put("artifactHash", manifest.artifactHash)
            put("model", "data")
            // This is false only when the status is "engine_unavailable".
            put("javascriptExecuted", report.status != "engine_unavailable")
            // Serializer keys are added after the fixed keys and replace any of the same name;
            // "data" is written last.
            for ((key, value) in DashboardRunSerializer.toJson(report, true, maxElementsRequested)) put(key, value)
            put("data", reportJson(modelJson.options))
        }
        // Missing counts show as 0, e.g. "(0 elements, 0 ms)".
        val summary = if (report.isOk) "Ran the view of page '$page' (${report.nodes ?: 0} elements, ${report.renderMillis ?: 0L} ms)." else "The view of page '$page' did not pass: ${report.describe()}"
        // A report with status "errors" still returns ok with its error count; every other non-ok
        // status is a failure.
        return if (report.isOk || report.status == "errors") ok(summary, json, "Artifact hash: ${manifest.artifactHash}\nStatus: ${report.status}; errors: ${report.errors.size}.")
        else failure("dashboard_view_failed", summary, json)
    }
}
