package com.quameren.desktop.mcp

import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.dashboard.DashboardLoader
import com.quameren.desktop.dashboard.DashboardRenderOutput
import com.quameren.desktop.dashboard.DashboardRenderer
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.DashboardTrustedManifest
import com.quameren.desktop.datastore.ProjectDbStore
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class IpekMcpDashboardService(
    val datastore: ProjectDbStore,
    private val renderer: DashboardRenderer,
    private val buildMutex: Mutex,
) {
    private suspend fun renderCandidate(
        store: DashboardStore, file: File, manifest: DashboardTrustedManifest,
        viewId: String, viewState: ViewState = ViewState(viewId),
    ): DashboardRenderOutput {
        // The candidate renders from the staged file, not the active one, and this load does not
        // take the build lock.
        val output = DashboardLoader.load(manifest, store.stagedFile(), store).use { runtime ->
            renderer.renderToFile(file, store.dashboardId(), runtime.createView(), viewState, datastore, store.availability(manifest), { s1, l -> renderCandidateLambda00(s1, l) }).also {
                // A rejected render throws IllegalArgumentException carrying the first validation
                // issue's message, or the fallback text if there are no issues.
                require(it.validation.isValid) { "${it.validation.issues().firstOrNull()?.message ?: "Candidate render was rejected."}" }
            }
        }
        return output
    }

    private suspend fun renderActive(
        store: DashboardStore, file: File, manifest: DashboardTrustedManifest,
        viewId: String, viewState: ViewState,
    ): DashboardRenderOutput {
        // The active dashboard is loaded under the build lock.
        val runtime = buildMutex.withLock { DashboardLoader.loadCopy(manifest, store.activeFile(manifest), store) }
        // Only the copy is made under the build lock, so rendering does not block builds. The
        // runtime is closed by use even if rendering or validation throws.
        val output =
            runtime.use { rt ->
                renderer.renderToFile(file, store.dashboardId(), rt.createView(), viewState, datastore, store.availability(manifest), { s1, l -> renderActiveLambda10(s1, l) }).also {
                    require(it.validation.isValid) { "${it.validation.issues().firstOrNull()?.message ?: "Active dashboard render was rejected."}" }
                }
            }
        return output
    }

    /**
     * Each "granted" flag is checked against the manifest's own declarations, so grants that are
     * not declared never appear.
     */
    private fun capabilityGrants(store: DashboardStore, manifest: DashboardTrustedManifest): JsonObject {
        val grants = store.grants(manifest)
        return buildJsonObject {
            put("datastoreWrite", buildJsonObject {
                put("declared", manifest.datastoreWrite)
                put("granted", grants.datastoreWrite)
            })
            put("runsWorkflows", buildJsonArray {
                manifest.runsWorkflows.forEach { workflowId ->
                    add(buildJsonObject {
                        put("workflowId", workflowId)
                        put("granted", workflowId in grants.workflowIds)
                    })
                }
            })
            put("networkHosts", buildJsonArray {
                manifest.networkHosts.forEach { host ->
                    add(buildJsonObject {
                        put("host", host)
                        put("granted", host in grants.hosts)
                    })
                }
            })
            put("missing", buildJsonArray { missingCapabilityGrants(store, manifest).forEach { add(JsonPrimitive(it)) } })
            put("grantedBy", "The user, in this dashboard's Settings page on this computer.")
        }
    }

    /**
     * Lists each declared but ungranted capability; it is empty when everything is granted.
     * Example: declared datastoreWrite and workflows [a, b], with only b granted, gives
     * ["datastoreWrite", "runsWorkflow:a"].
     */
    private fun missingCapabilityGrants(store: DashboardStore, manifest: DashboardTrustedManifest): List<String> {
        val grants = store.grants(manifest)
        return buildList {
            if (manifest.datastoreWrite && !grants.datastoreWrite) add("datastoreWrite")
            // A workflow id declared twice in the manifest appears twice here.
            manifest.runsWorkflows.filterNot { it in grants.workflowIds }.forEach { add("runsWorkflow:$it") }
            manifest.networkHosts.filterNot { it in grants.hosts }.forEach { add("networkHost:$it") }
        }
    }
}
