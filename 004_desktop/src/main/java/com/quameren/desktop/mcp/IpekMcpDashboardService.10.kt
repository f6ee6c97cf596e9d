package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.DashboardBuilder
import com.quameren.desktop.dashboard.DashboardCssException
import com.quameren.desktop.dashboard.DashboardRenderer
import com.quameren.desktop.dashboard.reportJson
import com.quameren.desktop.datastore.ProjectDbStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IpekMcpDashboardService(
    private val datastore: ProjectDbStore,
    private val buildPipeline: DashboardBuilder,
    private val renderer: DashboardRenderer,
    private val buildMutex: Mutex,
) {
    /**
     * Builds a dashboard candidate: checks the project and confirmation, runs the build under a
     * mutex, stores the result or reports the failure, and returns a summary with the follow-up
     * actions.
     */
    private suspend fun buildCandidate(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        val projectRoot = currentProjectRoot() ?: return noProject()
        // Anything but a literal true, including a missing or false flag, throws here before the
        // lock is taken or any build state is reset.
        require(arguments.bool("confirmBuild") == true) {
            "build_dashboard_candidate requires confirmBuild=true."
        }
        return buildMutex.withLock {
            // The reset runs under the same lock as the build, so no other holder of buildMutex
            // can interleave with it or see partly reset state.
            store.resetBuild()
            val build = runCatching {
                buildPipeline.buildDashboard(store, projectRoot, datastore, renderer)
            }.getOrElse { thrown ->
                val dataFailure = thrown.datastoreCause()
                // A build exception carries its own stage and detail; other failures fall back to
                // the data cause and the stack trace.
                val failedStage = (thrown as? DashboardCssException)?.reason
                    ?: if (dataFailure != null) "data_dependency" else "source_or_render_validation"
                val failureMessage = thrown.message ?: "Dashboard build failed."
                val detail = (thrown as? DashboardCssException)?.ruleName
                    ?: thrown.stackTraceToString()
                // The failure is stored before the result returns, so the store reflects the
                // failed build even if the caller drops the result.
                store.recordFailure(failureMessage, detail)
                val details = buildJsonObject {
                    put("failedStage", failedStage)
                    if (dataFailure != null) {
                        for ((key, value) in dataDependencyDetails(dataFailure)) {
                            put(key, value)
                        }
                    }
                }
                // This return leaves buildCandidate itself from inside the inline lambdas, so the
                // mutex is released and the candidate-saving steps below never run.
                return failure("dashboard_build_failed", failureMessage, details)
            }
            // The finally deletes the temporary jar even if saving throws; the exception still
            // propagates after the delete.
            try {
                store.saveCandidate(build.jar, build.manifest, build.buildLog)
            } finally {
                build.jar.delete()
            }
            // The set removes warnings that several pages report alike, e.g. two pages with the
            // same warning yield one entry.
            val warning = build.outputs.values.flatMap { it.validation.warnings }.toSet()
            store.setWarnings(warning)
            val missing = missingRequiredSettings(store, build.manifest)
            val missingGrants = missingCapabilityGrants(store, build.manifest)
            val installed = store.installedManifest()
            val data = build.data
            // The data branch wins even when settings are missing, so that summary never mentions
            // configuring settings.
            val summary = when {
                // A data-model build has only run data(); its view is still unverified.
                data != null -> "Built a data dashboard candidate and ran data() once" +
                    (if (data.unavailableDatasets.isEmpty()) "" else
                        " (${data.unavailableDatasets.size} dataset(s) unavailable, see data.datasets)") +
                    ". Its view has not run yet (view: unverified): check pages with preview_dashboard_render; " +
                    "activation runs every page."
                missing.isEmpty() -> "Built and validated dashboard candidate. Preview it before activation."
                else -> "Built and validated dashboard candidate. Configure its required settings " +
                    "in the app before previewing it."
            }.let { it + missingGrantsSentence(missingGrants) }
            ok(
                summary,
                buildJsonObject {
                    put("candidate", json(build.manifest))
                    if (data != null) {
                        put("model", "data")
                        put("view", "unverified")
                        put("scriptBytes", build.scriptBytes)
                        put("data", reportJson(data))
                    }
                    put(
                        "pages",
                        buildJsonArray {
                            // For a data build, every manifest page is listed by name only, since
                            // its view has not rendered yet.
                            if (data != null) {
                                for (page in build.manifest.pages) add(buildJsonObject { put("page", page) })
                            }
                            for ((page, output) in build.outputs) add(buildJsonObject {
                                put("page", page)
                                // This is a UTF-8 byte count, not a character count, so "é" counts
                                // as 2.
                                put("htmlBytes", output.html.toByteArray(Charsets.UTF_8).size)
                                put("queryCount", output.queries.size)
                                put("validationAccepted", output.validation.accepted)
                            })
                        },
                    )
                    // Missing grants alone also require a human, though they do not change
                    // nextAction.
                    put("humanActionRequired", missing.isNotEmpty() || missingGrants.isNotEmpty())
                    put("humanActions", buildJsonArray {
                        // Only the setting's name is reported, never its value.
                        for (declaration in missing) {
                            add(buildJsonObject {
                                put("kind", "configure_setting")
                                put("name", declaration.displayName)
                                put("where", "This dashboard's Settings page in Ipek.")
                            })
                        }
                        for (sink in missingGrants) {
                            add(buildJsonObject {
                                put("kind", "grant_capability")
                                put("name", sink)
                                put("where", "The user, in this dashboard's Settings page on this computer.")
                            })
                        }
                    })
                    put("capabilityGrants", capabilityGrants(store, build.manifest))
                    // Grants reset when activation changes the installed capability hash.
                    put(
                        "grantsResetOnActivation",
                        installed != null && installed.capabilityHash != build.manifest.capabilityHash,
                    )
                    put(
                        "requiredSettingsMissing",
                        buildJsonArray {
                            for (declaration in missing) add(buildJsonObject {
                                put("propertyName", declaration.propertyName)
                                put("displayName", declaration.displayName)
                                put("secret", declaration.secret)
                            })
                        },
                    )
                    // Only missing settings block the preview step; missing capability grants are
                    // reported but do not change this.
                    put(
                        "nextAction",
                        if (missing.isEmpty()) "preview_dashboard_render" else "configure_dashboard_settings_in_app",
                    )
                },
                if (missing.isEmpty()) {
                    "Artifact hash: ${build.manifest.artifactHash}\n" +
                        "Next: preview_dashboard_render, then activate_dashboard_candidate."
                } else {
                    "Artifact hash: ${build.manifest.artifactHash}\n" +
                        "Open Dashboard settings, configure the listed fields, then preview and activate."
                },
            )
        }
    }

}
