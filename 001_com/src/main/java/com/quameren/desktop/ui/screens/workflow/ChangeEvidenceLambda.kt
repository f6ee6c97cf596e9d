package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.datastore.ChangeRecord
import com.quameren.desktop.ui.screens.builder.ProjectDataRunEvidence
import com.quameren.desktop.ui.screens.builder.ProjectDbPanel
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend body that builds the run evidence for a snapshot of [changes] on behalf of [owner],
 * delegating to [ProjectDbPanel.loadEvidence].
 */
internal class ChangeEvidenceLambda(
    private val owner: ProjectDbPanel,
    private val changes: List<ChangeRecord>,
) {
    /**
     * Evidence is built from the changes list fixed at construction, so changes recorded
     * afterwards need a new instance.
     */
    suspend fun runLoad(scope: CoroutineScope): Map<Long, ProjectDataRunEvidence> =
        owner.loadEvidence(changes)
}
