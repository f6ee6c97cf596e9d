package com.quameren.desktop.domain.usecases.builder.itemization;

/** Per-item terminal outcome. */
public enum ItemOutcome {
    SUCCEEDED, PARTIAL_SUCCESS, FAILED, CANCELLED, BLOCKED;

    /** Returns a copy of the constants array. */
    public static ItemOutcome[] valuesCopy() {
        // Each caller gets its own array, and writes to it reach nobody else.
        return values().clone();
    }
}
