package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.DashboardAuthoringDeclaration
import com.quameren.desktop.dashboard.DashboardCatalog
import com.quameren.desktop.dashboard.DashboardParameterDeclaration
import com.quameren.desktop.dashboard.DashboardPublicationDeclaration
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.HostedDashboardLiveResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class IpekMcpDashboardService {

    private fun hostedLiveResultJson(result: HostedDashboardLiveResult) =
        buildJsonObject {
            put("destinationId", result.destinationId)
            // releaseId and activeReleaseId are left out when null rather than written as JSON
            // null.
            result.releaseId?.let { put("releaseId", it) }
            put("generation", result.generation)
            result.activeReleaseId?.let { put("activeReleaseId", it) }
            put("action", result.action)
        }

    private fun createDashboard(arguments: JsonObject): ControlToolResult {
        val project = currentProjectRoot() ?: return noProject()
        // The project check comes first, so a missing project returns noProject even without
        // confirmation. A confirmCreate that is absent or false throws IllegalArgumentException.
        require(bool(arguments, "confirmCreate") == true) {
            "create_dashboard requires confirmCreate=true."
        }
        val title = text(arguments, "title") ?: error("title is required.")
        val dashboard = DashboardCatalog(project).create(title)
        return ok(
            "Created dashboard '${dashboard.title}'.",
            buildJsonObject {
                put("dashboardId", dashboard.id)
                put("title", dashboard.title)
                put("nextAction", "create_dashboard_source")
            },
            "Use dashboardId=${dashboard.id} for every source, build, preview, and activation call.",
        )
    }

    private fun renameDashboard(arguments: JsonObject): ControlToolResult {
        val project = currentProjectRoot() ?: return noProject()
        val dashboardId = dashboardId(arguments)
        val title = text(arguments, "title") ?: error("title is required.")
        val renamed = DashboardCatalog(project).rename(dashboardId, title)
        return ok(
            "Renamed dashboard to '${renamed.title}'.",
            buildJsonObject {
                put("dashboardId", renamed.id)
                put("title", renamed.title)
            },
        )
    }

    private fun getSource(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        // When there is no source file, the reply still carries the snapshot's fingerprint and
        // revision plus the starter source. The caller can then go straight to
        // create_dashboard_source.
        if (!store.sourceFile().isFile) {
            val disk = store.sourceSnapshot()
            return ok(
                "No authored dashboard source exists for this project.",
                buildJsonObject {
                    put("exists", false)
                    put("dashboardId", store.id())
                    put("contentHash", disk.sourceFingerprint)
                    put("sourceRevision", disk.sourceRevision)
                    put("starterSource", DashboardStore.starterSource())
                    put("nextAction", "create_dashboard_source")
                },
            )
        }
        val disk = store.sourceSnapshot()
        // The source is returned in windows; contentNextOffsetChars points at the next window.
        val offset = int(arguments, "offsetChars")?.coerceIn(0, disk.source.length) ?: 0
        // The limit is clamped to 1..120,000 characters and defaults to 40,000. With a
        // 100,000-character source, offset 0 returns 40,000 characters and a next offset of
        // 40,000; offset 80,000 returns 20,000 characters and no next offset.
        val limit = int(arguments, "limitChars")?.coerceIn(1, 120_000) ?: 40_000
        val visible = disk.source.drop(offset).take(limit)
        val end = offset + visible.length
        // A null next offset means this window reaches the end. The contentNextOffsetChars key is
        // then left out and contentTruncated is false.
        val next = if (end < disk.source.length) end else null
        return ok(
            "Loaded Dashboard.kt.",
            buildJsonObject {
                put("exists", true)
                put("dashboardId", store.id())
                put("content", visible)
                put("contentHash", disk.sourceFingerprint)
                put("sourceRevision", disk.sourceRevision)
                put("contentOffsetChars", offset)
                put("contentReturnedChars", visible.length)
                put("contentTotalChars", disk.source.length)
                next?.let { put("contentNextOffsetChars", it) }
                put("contentTruncated", next != null)
                put("declaration", json(disk.declaration))
            },
            "Source revision: ${disk.sourceRevision}\nContent hash: ${disk.sourceFingerprint}",
        )
    }

    private fun createSource(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        require(bool(arguments, "confirmCreate") == true) {
            "create_dashboard_source requires confirmCreate=true."
        }
        // This uses exists() rather than isFile, so any existing path, even a directory, blocks
        // creation. Overwriting has to go through the hash-checked write or patch tools.
        if (store.sourceFile().exists()) {
            throw IllegalArgumentException(
                "Dashboard source already exists; use write_dashboard_source or patch_dashboard_source.",
            )
        }
        val snapshot = store.createAuthoredSource(
            text(arguments, "content") ?: DashboardStore.starterSource(),
        )
        return sourceMutationResult("Created Dashboard.kt.", store, snapshot)
    }

    private fun writeSource(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        val snapshot = store.replaceSource(
            text(arguments, "content", allowBlank = false) ?: error("content is required."),
            text(arguments, "expectedHash") ?: error("expectedHash is required."),
        )
        return sourceMutationResult("Updated Dashboard.kt.", store, snapshot)
    }

    private fun patchSource(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        val edits = SourceTextEdits.parse(arguments, "patch_dashboard_source")
        val snapshot = try {
            store.applyEdits(
                edits,
                text(arguments, "expectedHash") ?: error("expectedHash is required."),
            )
        } catch (error: SourceTextEditException) {
            return failure(
                "patch_failed",
                error.message ?: "The dashboard patch did not apply.",
                buildJsonObject {
                    put("failedEditIndex", error.failedEditIndex)
                    put("matchCount", error.matchCount)
                },
            )
        }
        // A single edit gets the short message; more than one reports the edit count.
        val message = if (edits.size == 1) {
            "Patched Dashboard.kt."
        } else {
            "Patched Dashboard.kt (${edits.size} edits)."
        }
        return sourceMutationResult(message, store, snapshot)
    }

    private fun getDeclaration(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        return ok(
            "Loaded dashboard declaration and lifecycle state.",
            buildJsonObject {
                put("dashboardId", store.id())
                put("exists", store.hasSource())
                put("declaration", json(store.declaration()))
                // The candidate and active blocks appear only when that manifest exists. The
                // trusted flags are true only when a trust record is present.
                store.candidateManifest()?.let { candidate ->
                    put("candidate", json(candidate))
                    put("candidateTrustedOnThisComputer", store.candidateTrust() != null)
                    put("candidateCapabilityGrants", capabilityGrants(store, candidate))
                }
                store.activeManifest()?.let { active ->
                    put("active", json(active))
                    put("activeTrustedOnThisComputer", store.activeTrust() != null)
                    put("activeCapabilityGrants", capabilityGrants(store, active))
                }
                put("buildState", json(store.buildState()))
                put(
                    "dependencyPolicy",
                    "V1 accepts exact allowlisted computation dependencies only. Prefer the SDK, " +
                        "kotlinx.html, Kotlin/JDK math and Project DB; chart/browser/presentation " +
                        "dependencies are rejected. kotlinx-serialization-json is parent-shared and " +
                        "must use Corvid's 1.7.3 host " +
                        "version.",
                )
            },
        )
    }

    private fun setDeclaration(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        val entryClass = text(arguments, "entryClass") ?: error("entryClass is required.")
        val pages = strings(arguments, "pages")
        val dependencies = strings(arguments, "dependencies")
        val runsWorkflows = strings(arguments, "runsWorkflows")
        val networkHosts = strings(arguments, "networkHosts")
        val evidenceLinkHosts = strings(arguments, "evidenceLinkHosts")
        // Every declaration field is rebuilt from the arguments. Anything not sent falls back to
        // these defaults instead of keeping its stored value.
        val datastoreWrite = bool(arguments, "datastoreWrite") ?: false
        val parameters = (arguments["parameters"] as? JsonArray).orEmpty().map {
            val value = it.jsonObject
            DashboardParameterDeclaration(
                propertyName = text(value, "propertyName") ?: error("Every parameter requires propertyName."),
                displayName = text(value, "displayName") ?: error("Every parameter requires displayName."),
                type = text(value, "type") ?: "string",
                required = bool(value, "required") ?: false,
                secret = bool(value, "secret") ?: false,
                defaultValue = text(value, "defaultValue", allowBlank = false),
                options = strings(value, "options"),
                description = text(value, "description") ?: "",
            )
        }
        // This is read before publication because the entryPage fallback below depends on it.
        val requestedModel = text(arguments, "model")
        val publication = (arguments["publication"] as? JsonObject)?.let { value ->
            DashboardPublicationDeclaration(
                mode = text(value, "mode") ?: "static",
                entryPage = text(value, "entryPage") ?: run {
                    // Only a "data" model may omit entryPage, which is then stored as an empty
                    // string. Any other model, including none, throws.
                    if (requestedModel != "data") {
                        error("publication.entryPage is required for a page dashboard.")
                    }
                    ""
                },
                staticPages = strings(value, "staticPages"),
                externalLinkHosts = strings(value, "externalLinkHosts"),
                includeOperationalData = bool(value, "includeOperationalData") ?: false,
                datasets = strings(value, "datasets"),
            )
        }
        val source = store.updateDeclaration(
            DashboardAuthoringDeclaration(
                entryClass = entryClass,
                pages = pages,
                dependencies = dependencies,
                runsWorkflows = runsWorkflows,
                networkHosts = networkHosts,
                evidenceLinkHosts = evidenceLinkHosts,
                datastoreWrite = datastoreWrite,
                parameters = parameters,
                publication = publication,
                model = requestedModel,
            ),
        )
        return sourceMutationResult("Updated the dashboard declaration.", store, source)
    }

    private fun setDependencies(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        val source = store.updateDeclaration(
            store.declaration().copy(
                dependencies = strings(arguments, "dependencies"),
            ),
        )
        return sourceMutationResult("Updated dashboard dependencies.", store, source)
    }
}
