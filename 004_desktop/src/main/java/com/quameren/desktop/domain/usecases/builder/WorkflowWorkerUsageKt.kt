package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.models.WorkerVersionKey

/**
 * Resolves the canonical plugin id one instance belongs to: the base plugin id of
 * [workerTypeId], falling back to [workerPluginId] when that is blank. Returns null when
 * both are blank.
 */
fun WorkerInstance.resolvePluginId(): String? {
    // A blank fallback becomes null, so canonicalisation never runs on an empty id.
    val basePluginId =
        WorkerVersionKey.basePluginId(workerTypeId).ifBlank { workerPluginId }
            .takeIf { it.isNotBlank() }
    return basePluginId?.let(WorkerIdResolver::canonicalPluginId)
}

/**
 * Version number one instance uses: an explicit `workerTypeId` version wins over the
 * instance's own recorded `workerVersion`.
 */
fun WorkerInstance.resolveVersionNumber(): Int? =
    WorkerVersionKey.versionNumber(workerTypeId) ?: workerVersion

/**
 * Every (workflow, plugin, version) cell that still references [pluginId], aggregated across
 * [workflows] and identified through the resolved canonical plugin id plus
 * [WorkerInstance.resolveVersionNumber]. Sorted by version (unversioned last), then by
 * workflow name.
 */
fun collectWorkerVersionUsages(
    workflows: List<Workflow>,
    pluginId: String,
): List<WorkflowWorkerVersionUsage> {
    // The target is normalised the same way as the instances, so a versioned or non-canonical
    // pluginId still matches.
    val canonicalTarget = WorkerIdResolver.canonicalPluginId(WorkerVersionKey.basePluginId(pluginId))
    // Each workflow yields one entry per distinct version it uses, and nothing when it has no
    // match.
    return workflows
        .flatMap { workflow ->
            workflow.workers
                .filter { it.resolvePluginId() == canonicalTarget }
                .groupBy { it.resolveVersionNumber() }
                .map { (versionNumber, instances) ->
                    WorkflowWorkerVersionUsage(
                        workflowId = workflow.id,
                        workflowName = workflow.name,
                        pluginId = canonicalTarget,
                        versionNumber = versionNumber,
                        workerIds = instances.map { it.id },
                    )
                }
        }
        .sortedWith(compareBy({ it.versionNumber ?: Int.MAX_VALUE }, { it.workflowName.lowercase() }))
}

/**
 * Human phrase for usages still counting references **other than** [removedVersion].
 * Returns null when no such usage remains.
 */
fun describeRemainingReferences(
    usages: List<WorkflowWorkerVersionUsage>,
    removedVersion: Int,
): String? {
    // A null version never equals removedVersion, so unversioned usages always remain.
    val remaining = usages.filter { it.versionNumber != removedVersion }
    if (remaining.isEmpty()) return null
    val workflowNames = remaining.map { it.workflowName }.distinct()
    val otherVersions = remaining.mapNotNull { it.versionNumber }.distinct().sorted()
        .joinToString { formatVersion(it) }
    // This is blank only when every remaining usage is unversioned. A mix lists just the versioned
    // ones.
    val otherVersionsLabel = otherVersions.ifBlank { "an unversioned build" }
    val namesPreview = workflowNames.take(3).joinToString()
    // This is zero or negative for three or fewer names, and then no suffix is added. For example,
    // five workflows on v2 give "5 workflows still reference v2 (A, B, C and 2 more)."
    val extra = workflowNames.size - 3
    return buildString {
        append(workflowNames.size)
        append(" workflow")
        if (workflowNames.size != 1) append("s")
        append(if (workflowNames.size == 1) " still references " else " still reference ")
        append(otherVersionsLabel)
        append(" (")
        append(namesPreview)
        if (extra > 0) append(" and ").append(extra).append(" more")
        append(").")
    }
}

private fun formatVersion(version: Int): String = "v$version"
