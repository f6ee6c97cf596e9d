/*
 * Turns RepositoryRegistry.resolvePinnedArtifacts into a function value that maps pinned artifact
 * references to pinned artifacts, handing the list to the registry and returning its result as is.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

private class PlanResolution(
    private val receiver: RepositoryRegistry,
) : (List<PinnedArtifactRef>) -> List<PinnedArtifact> {
    override fun invoke(refs: List<PinnedArtifactRef>): List<PinnedArtifact> = receiver.resolvePinnedArtifacts(refs)
}
