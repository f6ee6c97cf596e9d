/*
 * Each status carries a fixed terminal flag. The five states from QUEUED to CANCELLING set it
 * false, and the seven states from SUCCEEDED through HUNG set it true.
 */
package com.quameren.desktop.domain.usecases.builder;

/** Builder-canvas worker-run status shown in selection and workflow views. */
public enum WorkerRunStatus2 {
    QUEUED(false),
    PREPARING(false),
    STARTING(false),
    RUNNING(false),
    CANCELLING(false),
    SUCCEEDED(true),
    PARTIAL_SUCCESS(true),
    FAILED(true),
    CANCELLED(true),
    BLOCKED(true),
    TIMED_OUT(true),
    HUNG(true);

    private final boolean terminal;

    WorkerRunStatus2(boolean terminal) {
        this.terminal = terminal;
    }

    public final boolean getTerminal() {
        return this.terminal;
    }
}
