package com.quameren.desktop.launch;

public enum LifecyclePhase {
    STARTING,
    RESIDENT_VISIBLE,
    RESIDENT_HIDDEN,
    QUIT_REQUESTED,
    DRAINING_OR_CANCELLING,
    CLOSING,
    TERMINATED;

    /**
     * Whether this phase is neither hidden, closing nor terminated.
     */
    public final boolean isActive() {
        // STARTING and the quit and draining phases still count as active.
        return this != RESIDENT_HIDDEN && this != CLOSING && this != TERMINATED;
    }
}
