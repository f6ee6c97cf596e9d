package com.quameren.desktop.domain.usecases.builder

/**
 * How a run request vouches for a per-item run above the unattended item limit. The coordinator
 * checks it against the run it captured; anything that does not match counts as not acknowledged.
 */
sealed interface LargeFanOutAuthorization {
    /** The caller reviewed the prepared run with this run-spec hash. */
    data class PinnedRunInput(val runSpecHash: String) : LargeFanOutAuthorization

    /** A schedule's saved fan-out policy, bound to the schedule revision by its digest. */
    data class Acknowledgement(
        val schedulerRevision: Long,
        val policyDigest: String,
    ) : LargeFanOutAuthorization
}
