package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.dashboard.DashboardItems
import com.quameren.desktop.dashboard.StaticPreviewGenerator
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IpekMcpDashboardService(
    private val analytics: AnalyticsTracker,
) {

    private val buildMutex = Mutex()

    private fun getBuildStatus(params: JsonObject): ControlToolResult {
        val store = currentStore(params) ?: return noProject()
        // A missing logTailChars gives 12,000. Other values are clamped to 1..40,000, so 100,000
        // becomes 40,000. A log shorter than the tail is returned whole with buildLogTruncated
        // false.
        val tail = params.int("logTailChars")?.coerceIn(1, 40_000) ?: 12_000
        val log = store.buildLog()
        return ok("Loaded dashboard build status.", buildJsonObject {
            put("dashboardId", store.dashboardId); put("buildState", json(store.buildState()))
            store.candidate()?.let { put("candidate", json(it)); put("candidateTrustedOnThisComputer", store.trustedCandidate() != null); put("candidateCapabilityGrants", capabilityGrants(store, it)) }
            store.active()?.let { put("active", json(it)); put("activeTrustedOnThisComputer", store.trustedActive() != null); put("activeCapabilityGrants", capabilityGrants(store, it)) }
            put("buildLogTail", log.takeLast(tail)); put("buildLogTruncated", log.length > tail)
        })
    }

    private suspend fun activateCandidate(params: JsonObject): ControlToolResult {
        val store = currentStore(params) ?: return noProject()
        val root = currentProjectRoot() ?: return noProject()
        require(params.bool("confirmActivate") == true) {
            "activate_dashboard_candidate requires confirmActivate=true."
        }
        // Both the confirmation flag and the hash are checked before the lock is taken, so a bad
        // request fails without waiting on buildMutex.
        val expectedHash = params.text("expectedArtifactHash")
            ?: error("expectedArtifactHash is required.")
        // Every check from here to the result runs while buildMutex is held.
        buildMutex.withLock {
            val candidate = store.trustedCandidate()
                ?: return failure("dashboard_candidate_missing", "Build and validate a dashboard candidate on this computer before activation.")
            // A different hash means the candidate is not the one the caller previewed, so the
            // caller must preview again.
            require(candidate.artifactHash == expectedHash) {
                "Dashboard candidate changed. Preview the current candidate and retry with its artifactHash."
            }
            // Settings are checked first, so no view check or render runs while a required setting
            // is missing.
            val missingSettings = missingRequiredSettings(store, candidate)
            if (missingSettings.isNotEmpty()) {
                return failure(
                    "dashboard_settings_required",
                    "Open Dashboard settings and configure: ${missingSettings.joinToString { it.settingLabel() }}. Then preview and activate again.",
                )
            }
            var candidateCheck: DashboardItems? = null
            if (candidate.isDataDashboard) {
                // Only data dashboards must pass the view check. Its result is also returned as
                // viewCheck on success.
                val check = checkCandidateView(store, root, candidate)
                if (!check.passed) {
                    val problems = check.describeProblems("The dashboard's view failed on")
                    return failure(
                        "dashboard_view_check_failed",
                        "$problems Fix the script (preview_dashboard_render shows the error text), rebuild, and activate again.",
                        buildJsonObject { put("viewCheck", check.toJsonArray()) },
                    )
                }
                candidateCheck = check
            } else {
                // Other dashboards: render every page before activation; the results are not checked.
                for (page in candidate.pages) renderCandidate(store, root, candidate, page)
            }
            // This is true when no trusted active dashboard existed before this step, and it
            // chooses between the created and edited events.
            val created = store.trustedActive() == null
            val active = store.currentActive()
            StaticPreviewGenerator(root, store.dashboardId).clear()
            analytics.track(
                if (created) AnalyticsEvent.DASHBOARD_CREATED else AnalyticsEvent.DASHBOARD_EDITED,
                mapOf("origin" to "ai", "dashboard_id" to store.dashboardId),
            )
            // Missing capability grants do not block activation. They set humanActionRequired and
            // add a sentence to the message.
            val missing = missingCapabilityGrants(store, active)
            val message = "Activated dashboard candidate. The Dashboard tab will hot-load it on its next request." +
                missingGrantsSentence(missing)
            return ok(message, buildJsonObject {
                put("dashboardId", store.dashboardId); put("active", json(active)); put("created", created)
                put("capabilityGrants", capabilityGrants(store, active))
                put("humanActionRequired", missing.isNotEmpty())
                candidateCheck?.let { put("viewCheck", it.toJsonArray()) }
            }, detail = "Active artifact hash: ${active.artifactHash}")
        }
    }

}
