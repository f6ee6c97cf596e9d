package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.datastore.ChangeRecord
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend body that builds the run evidence for a snapshot of [changes] on behalf of [owner],
 * delegating to [ProjectDataChanges.buildChangeEvidence].
 */
internal class ChangeEvidenceLambda(
    private val owner: ProjectDataChanges,
    private val changes: List<ChangeRecord>,
) {
    /**
     * Evidence is built from the changes list fixed at construction, so changes recorded
     * afterwards need a new instance.
     */
    suspend fun runLoad(scope: CoroutineScope): Map<Long, ProjectDataRunEvidence> =
        ProjectDataChanges.buildChangeEvidence(owner, changes)
}
