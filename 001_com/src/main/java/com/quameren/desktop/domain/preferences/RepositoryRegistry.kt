package com.quameren.desktop.domain.preferences

import com.quameren.desktop.agentcontrol.ActiveProjectResolver
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

/**
 * Holds the repository instances registered by the platform.
 */
class RepositoryRegistry {
    /**
     * Grouping all four values lets a single volatile write swap them together, so readers never
     * see old and new repositories mixed.
     */
    data class Snapshot(
        val workflowRepository: WorkflowRepository? = null,
        val workerTemplateRepository: WorkerTemplateRepository? = null,
        val workflowTemplateRepository: com.quameren.desktop.domain.preferences.TemplateRepository? = null,
        val projectId: String? = null,
    )

    /**
     * Volatile makes a newly set snapshot visible to other threads without locking.
     */
    @Volatile
    var snapshot: Snapshot = Snapshot()
        private set

    fun setRepositories(
        workflowRepository: WorkflowRepository?,
        workerTemplateRepository: WorkerTemplateRepository? = null,
        workflowTemplateRepository: com.quameren.desktop.domain.preferences.TemplateRepository? = null,
        projectId: String? = null,
    ) {
        // Omitted arguments default to null, so each call replaces every earlier value instead of
        // merging with it.
        snapshot = Snapshot(
            workflowRepository = workflowRepository,
            workerTemplateRepository = workerTemplateRepository,
            workflowTemplateRepository = workflowTemplateRepository,
            projectId = projectId,
        )
    }

    /**
     * When an active project scope is resolved, its repositories are used (even if null);
     * otherwise the registered snapshot is used.
     */
    val workflowRepository: WorkflowRepository?
        get() {
            // The scope is resolved on every read, so a caller that keeps the returned repository
            // will not follow later scope changes.
            val scope = ActiveProjectResolver.resolve()
            return if (scope != null) scope.workflowRepository else snapshot.workflowRepository
        }

    val workerTemplateRepository: WorkerTemplateRepository?
        get() {
            val scope = ActiveProjectResolver.resolve()
            return if (scope != null) scope.workerTemplateRepository else snapshot.workerTemplateRepository
        }

    val workflowTemplateRepository: com.quameren.desktop.domain.preferences.TemplateRepository?
        get() {
            val scope = ActiveProjectResolver.resolve()
            return if (scope != null) scope.workflowTemplateRepository else snapshot.workflowTemplateRepository
        }

    /**
     * Resolve PinnedArtifactRef objects to actual PinnedArtifact entities.
     * If a PinnedArtifactContext is set, use that data.
     * Otherwise, ask the configured WorkflowRepository.
     */
    fun resolvePinnedArtifacts(refs: List<PinnedArtifactRef>): List<PinnedArtifact> {
        // This thread-local is filled by PinnedArtifactContext. An empty list still counts as set
        // and resolves nothing, without asking the repository.
        val contextArtifacts = PinnedArtifactHolder.getPinnedArtifacts().get()
        if (contextArtifacts != null) {
            // Resolve from context data
            val artifactMap = contextArtifacts.associateBy { it.toRef() }
            // Refs with no matching artifact are dropped, and results keep the order of refs. If
            // two artifacts share a ref, the later one wins.
            return refs.mapNotNull { artifactMap[it] }
        }
        // Fallback: query the workflow repository
        return workflowRepository?.resolvePinnedArtifacts(refs) ?: emptyList()
    }
}
