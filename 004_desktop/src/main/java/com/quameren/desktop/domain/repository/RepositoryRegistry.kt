/*
 * Picks the workflow, worker-template and workflow-template repositories for callers, and turns
 * pinned artifact refs into artifacts. updateRepositories swaps in one immutable Snapshot. The
 * read properties check SessionHolder's current session first and fall back to that snapshot.
 * Pinned lookups prefer PinnedArtifactHolder's live list and otherwise go through the
 * session-aware workflowRepository property.
 */
package com.quameren.desktop.domain.repository

import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.domain.preferences.PinnedArtifactHolder
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

class RepositoryRegistry {

    data class Snapshot(
        val workflowRepository: WorkflowRepository? = null,
        val workerTemplateRepository: WorkerTemplateRepository? = null,
        val workflowTemplateRepository: WorkflowTemplateRepository? = null,
        val projectId: String? = null
    )

    /**
     * Volatile so a snapshot replaced on one thread is seen whole by readers on others.
     */
    @Volatile
    private var snapshot = Snapshot()

    fun updateRepositories(
        workflowRepo: WorkflowRepository?,
        templateRepo: WorkerTemplateRepository? = null,
        workflowTemplateRepo: WorkflowTemplateRepository? = null,
        projectId: String? = null
    ) {
        /**
         * Every argument replaces its old value, so omitted defaults reset the template
         * repositories and project id to null.
         */
        snapshot = Snapshot(
            workflowRepository = workflowRepo,
            workerTemplateRepository = templateRepo,
            workflowTemplateRepository = workflowTemplateRepo,
            projectId = projectId
        )
    }

    fun getSnapshot(): Snapshot = snapshot

    // An active session takes precedence over the stored snapshot, even when its repository is null.
    val workflowRepository: WorkflowRepository?
        get() {
            val session = SessionHolder.getCurrentSession()
            return if (session != null) session.workflowRepository else snapshot.workflowRepository
        }

    val workerTemplateRepository: WorkerTemplateRepository?
        get() {
            val session = SessionHolder.getCurrentSession()
            return if (session != null) session.workerTemplateRepository else snapshot.workerTemplateRepository
        }

    val workflowTemplateRepository: WorkflowTemplateRepository?
        get() {
            val session = SessionHolder.getCurrentSession()
            return if (session != null) session.workflowTemplateRepository else snapshot.workflowTemplateRepository
        }

    fun resolvePinnedArtifacts(refs: List<PinnedArtifactRef>): List<PinnedArtifact> {
        val liveArtifacts = PinnedArtifactHolder.getPinnedArtifacts().get()
        if (liveArtifacts != null) {
            // associateBy keeps the last artifact for a duplicated ref, and mapNotNull drops refs
            // with no live match while keeping the order of refs.
            val byRef = liveArtifacts.associateBy { it.toRef() }
            return refs.mapNotNull { byRef[it] }
        }
        // Reached only when the holder has no live list, and a null repository gives an empty
        // list.
        return workflowRepository?.resolvePinnedArtifacts(refs).orEmpty()
    }
}
