/*
 * Records what happened to one workflow worker dependency: it was already installed, it was
 * downloaded with wasUpdate set as a flag, or it failed with a reason. Every case exposes the
 * dependency.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency

sealed interface WorkflowDependencyOutcome {
    val dependency: WorkflowPackageWorkerDependency

    data class AlreadyInstalled(
        override val dependency: WorkflowPackageWorkerDependency,
    ) : WorkflowDependencyOutcome

    data class Downloaded(
        override val dependency: WorkflowPackageWorkerDependency,
        val wasUpdate: Boolean,
    ) : WorkflowDependencyOutcome

    data class Failed(
        override val dependency: WorkflowPackageWorkerDependency,
        val reason: String,
    ) : WorkflowDependencyOutcome
}
