/*
 * Forwards a query and run ID to resolveProjectDataRunEvidence, called in the scope of the held
 * BuilderScreenActions, and returns its evidence.
 */
package com.quameren.desktop.ui.screens.workflow

/** A reference to the screen's resolveProjectDataRunEvidence. */
internal class EvidenceResolverRef(
    private val receiver: BuilderScreenActions,
) {
    fun resolveEvidence(q: String, runId: String): ProjectDataRunEvidence =
        with(receiver) {
            resolveProjectDataRunEvidence(q, runId)
        }
}
