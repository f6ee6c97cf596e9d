package com.quameren.desktop.domain.usecases.builder;

/** The producer-claim state machine. */
enum ClaimState {
    /**
     * Package-private, so this enum is visible only inside the builder package.
     */
    OPEN,
    WAITING,
    LOSING,
    BLOCKED,
    CANCELLED
}
