/*
 * Keeps one markdown plan in a key-value repository under a fixed key and exposes a counter that
 * rises with each stored change. Edits go through withLock, which runs callers one at a time on a
 * mutex and hands them a PlanEditor. The editor's save and delete raise the counter and send an
 * analytics event tagged with the current project.
 */
package com.quameren.desktop.redaction

import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.repository.ProjectRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Stores the project plan markdown and counts its revisions.
class ProjectPlanStore(private val repository: ProjectPlanRepository, private val analytics: AnalyticsTracker, private val projectProvider: ProjectRepository?) {
    /**
     * Starts at 0 for each instance and is not persisted, so it counts only changes made through
     * this store.
     */
    private val revision = MutableStateFlow(0L)
    val revisions: StateFlow<Long> = revision.asStateFlow()
    private val mutex = Mutex()

    /**
     * A blank stored markdown is treated like no plan and yields null.
     */
    suspend fun loadPlan(): DocumentSnapshot? = repository.read("project_plan_markdown")
        ?.takeIf { it.markdown.isNotBlank() }
        ?.let { DocumentSnapshot(it.markdown, it.updatedAt) }

    // Runs the block with exclusive access to the plan.
    suspend fun <T> withLock(block: suspend PlanEditor.() -> T): T = mutex.withLock { PlanEditor().block() }

    inner class PlanEditor internal constructor() {
        suspend fun fetchPlanMarkdown(): String = loadPlan()?.markdown.orEmpty()

        suspend fun savePlan(markdown: String) {
            // An unchanged plan skips the write, the counter bump and the event. Saving a blank
            // string over a missing plan also matches, since both read as empty.
            if (fetchPlanMarkdown() == markdown) return
            repository.write("project_plan_markdown", markdown)
            revision.update { it + 1 }
            trackMutation(markdown, "updated")
        }

        suspend fun deletePlan() {
            // Runs without checking for an existing plan, so the counter and event fire even when
            // nothing was stored.
            repository.delete("project_plan_markdown")
            revision.update { it + 1 }
            trackMutation("", "deleted")
        }
    }

    companion object

    private fun trackMutation(markdown: String, status: String) {
        // Prefers the session's project and falls back to the repository; if both are null, the id
        // and name are sent as null.
        val p = SessionHolder.current()?.project ?: projectProvider?.getCurrentProject()
        analytics.track(AnalyticsEvent.PROJECT_PLAN_UPDATED, mapOf(
            AnalyticsKey.SCREEN.of("project_document"),
            AnalyticsKey.PROJECT_ID.of(p?.id),
            AnalyticsKey.PROJECT_NAME.of(p?.name),
            AnalyticsKey.MUTATION_STATUS.of(status),
            AnalyticsKey.PROMPT_LENGTH_BUCKET.of(AnalyticsBuckets.lengthBucket(markdown.length)),
        ))
    }
}
