package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.dashboard.DashboardRegistry
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.PublicationRecord
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import java.io.File
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Authored dashboard tools. */
class IpekMcpDashboardService(
    private val projectRepository: ProjectRepository,
    private val settingsRepository: SettingsRepository,
) {
    /**
     * Lists visible dashboards with the authored-dashboard quota and, for authored ones, source,
     * activation, build and capability state.
     */
    private fun listDashboards(): ControlToolResult {
        val project = SessionHolder.resolveProject(projectRepository) ?: return noProject()
        // Canonical path, so the registry and every store resolve the same root even from a
        // relative or linked folder path.
        val projectRoot = File(project.folderPath).canonicalFile
        val dashboards = DashboardRegistry(projectRoot).listVisibleDashboards()
        // Built-in dashboards don't count toward the project limit.
        val authoredCount = dashboards.count { !it.isBuiltIn }
        // Plural example: 1 gives "dashboard", 0 or 3 give "dashboards".
        val summary = "Loaded ${dashboards.size} project dashboard${if (dashboards.size == 1) "" else "s"}."
        val payload = buildJsonObject {
            put("maximumDashboards", 5)
            // Remaining slots never go negative: with 7 authored dashboards this reports 0, not
            // -2. The limit of 5 is written here and on the line above, so change both together.
            put("remainingDashboards", (5 - authoredCount).coerceAtLeast(0))
            put("dashboards", buildJsonArray {
                dashboards.forEach { descriptor ->
                    if (descriptor.isBuiltIn) {
                        add(buildJsonObject {
                            put("dashboardId", descriptor.id)
                            put("title", descriptor.title)
                            put("builtIn", true)
                            put("editable", false)
                            put("shows", "Failed, partial and quiet runs, each workflow's last success, Automations and every run.")
                        })
                        // Built-in entries skip the store lookup, so no DashboardStore is built
                        // for them and they carry no build or capability fields.
                        return@forEach
                    }
                    val store = DashboardStore(project.id, projectRoot, settingsRepository, descriptor.id)
                    add(buildJsonObject {
                        put("dashboardId", descriptor.id)
                        put("title", descriptor.title)
                        put("builtIn", false)
                        put("authoredSourceExists", store.authoredSource().isFile)
                        val manifest = store.activeManifest()
                        put("active", manifest != null)
                        put("buildStatus", store.pendingBuild().pendingStatus)
                        if (manifest != null) {
                            // Missing grants are only counted against an active manifest; inactive
                            // dashboards omit the field.
                            put("capabilitiesMissing", missingCapabilityGrants(store, manifest).size)
                        }
                    })
                }
            })
        }
        return ok(
            summary,
            payload,
            "Run health (run-health) is Ipek's built-in dashboard and can't be edited. " +
                "To build a new dashboard, call create_dashboard and use the dashboardId it returns.",
        )
    }

    /**
     * Reports whether the active dashboard declares publication, any prepared local candidate, and
     * the hosted-publishing next step.
     */
    private fun inspectPublication(params: JsonObject): ControlToolResult {
        val project = SessionHolder.resolveProject(projectRepository) ?: return noProject()
        // A missing store is reported the same way as a missing project.
        val store = currentStore(params) ?: return noProject()
        val manifest = store.activeManifest()
        val declaration = manifest?.publication
        val candidate = publicationStore(project.id, store.dashboardId).candidate()
        // Order matters: a missing manifest is checked first, so a declaration is only read from
        // an active manifest. Data dashboards and static dashboards get different hints because
        // they declare different publication fields.
        val blockingReason = when {
            manifest == null -> "No authored dashboard is active on this computer."
            declaration != null -> null
            manifest.isDataDashboard -> "The active dashboard does not declare publication. Set a publication block (externalLinkHosts, includeOperationalData) with set_dashboard_declaration, then rebuild and activate."
            else -> "The active dashboard does not declare static publication. Set a publication block (entryPage, staticPages, externalLinkHosts) with set_dashboard_declaration, then rebuild and activate."
        }
        // A blocking reason always wins the summary, even when a prepared candidate exists and is
        // still reported in the payload.
        val summary = blockingReason ?: if (candidate == null) {
            "Publication is declared; prepare a local candidate with prepare_dashboard_publication or the app."
        } else {
            "Publication is declared and a candidate with ${candidate.manifest.routeCount} routes is prepared."
        }
        val payload = buildJsonObject {
            put("dashboardId", store.dashboardId)
            put("declared", declaration != null)
            if (manifest != null) put("activeArtifactHash", manifest.artifactHash)
            if (declaration != null) {
                put("publication", buildJsonObject {
                    put("mode", declaration.mode)
                    put("entryPage", declaration.entryPage)
                    put("staticPages", buildJsonArray { declaration.staticPages.forEach { add(JsonPrimitive(it)) } })
                    put("externalLinkHosts", buildJsonArray { declaration.externalLinkHosts.forEach { add(JsonPrimitive(it)) } })
                    put("includeOperationalData", declaration.includeOperationalData)
                    put("datasets", buildJsonArray { declaration.datasets.forEach { add(JsonPrimitive(it)) } })
                })
            }
            if (blockingReason != null) put("blockingReason", blockingReason)
            if (candidate != null) {
                put("candidate", buildJsonObject {
                    put("publicationId", candidate.manifest.publicationId)
                    put("dashboardArtifactHash", candidate.manifest.dashboardArtifactHash)
                    // With no active manifest, this compares the candidate hash against null.
                    put("matchesActiveArtifact", candidate.manifest.dashboardArtifactHash == manifest?.artifactHash)
                    put("preparedAt", candidate.manifest.preparedAt)
                    candidate.manifest.dataAsOf?.let { put("dataAsOf", it) }
                    put("freshness", candidate.manifest.freshness)
                    put("stale", candidate.summary.stale)
                    candidate.manifest.projectDataRevision?.let { put("projectDataRevision", it) }
                    put("routeCount", candidate.manifest.routeCount)
                    put("routes", buildJsonArray { candidate.summary.routes.forEach { add(JsonPrimitive(it)) } })
                    put("totalBytes", candidate.summary.totalBytes)
                    put("htmlBytes", candidate.summary.htmlBytes)
                    put("schemaVersion", candidate.manifest.schemaVersion)
                    // Pages are reported only when the candidate manifest has a model, never on
                    // their own.
                    candidate.manifest.model?.let {
                        put("model", it)
                        put(
                            "pages",
                            buildJsonArray {
                                candidate.manifest.pages.forEach { page -> add(JsonPrimitive(page)) }
                            },
                        )
                    }
                    put("datasets", buildJsonArray {
                        candidate.summary.datasets.forEach { summary ->
                            add(buildJsonObject {
                                put("id", summary.id)
                                put("title", summary.title)
                                put("rowCount", summary.rows)
                                put("bytes", summary.bytes)
                                put("columnCount", summary.columns.size)
                                put("columns", buildJsonArray {
                                    summary.columns.forEach { column -> add(JsonPrimitive(column)) }
                                })
                            })
                        }
                    })
                    put("warnings", buildJsonArray { candidate.summary.warnings.forEach { add(JsonPrimitive(it)) } })
                })
            }
            val record = PublicationRecord(project.id, store.dashboardId, settingsRepository)
            val destination = record.readDestination()
            val history = record.readHistory()
            // Destination is always sent as null, whatever readDestination returns; a stored
            // destination only feeds the legacy flag below.
            put("destination", JsonNull)
            // True when either a stored destination or a last-verified history entry exists, even
            // though neither is reported in detail.
            put("legacyPublicationRecordsPresent", destination != null || history.lastVerified != null)
            put("remotePublishing", true)
            put("publishingDestination", "ipek_hosted_moderated")
            put("publisherSignedIn", publisherSignedIn())
            // The next action depends on whether the publisher is signed in.
            put(
                "nextHostedAction",
                if (publisherSignedIn()) {
                    "list_hosted_dashboard_destinations"
                } else {
                    "human_sign_in_in_publish_dialog"
                },
            )
            put(
                "note",
                "Prepared candidates remain local until an explicitly permitted hosted publish " +
                    "call. Sign-in is human-only; MCP never receives the publisher credential. " +
                    "Retired provider records remain recovery metadata and cannot publish.",
            )
        }
        return ok(summary, payload)
    }

}
