package com.quameren.desktop.domain.usecases.builder;

/** Availability of a worker-output source on the selected upstream. */
public enum InputAvailability2 {
    /**
     * Five states exist, so callers must handle MISSING explicitly.
     */
    AVAILABLE_NOW,
    EXPECTED_FROM_CURRENT_RUN,
    SOURCE_WORKER_BLOCKED,
    SOURCE_WORKER_NOT_IN_RUN,
    MISSING
}
