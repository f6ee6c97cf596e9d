/*
 * Keeps the current LifecycleState in a MutableStateFlow that starts at STARTING, and exposes it
 * to collectors only as a read-only StateFlow. The mark methods move the state only out of
 * specific source states and otherwise do nothing, while beginDraining and terminate set their
 * state unconditionally. requestQuit refuses to restart a quit already under way, but nothing here
 * forces beginDraining or terminate to follow it. restore returns any state except TERMINATED to
 * RESIDENT_VISIBLE, including a pending quit or a drain.
 */
package com.quameren.desktop.lifecycle;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.collections.SetsKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class LifecycleStateHolder {

    @NotNull
    private final MutableStateFlow<LifecycleState> mutableState = StateFlowKt.MutableStateFlow(LifecycleState.STARTING);

    /**
     * Read-only view of mutableState, so outside code can observe the state but only this class
     * can set it.
     */
    @NotNull
    private final StateFlow<LifecycleState> state = FlowKt.asStateFlow(this.mutableState);

    @NotNull
    public final StateFlow<LifecycleState> getState() {
        return this.state;
    }

    public final void markVisible() {
        // Only the first move out of STARTING; unlike markShown, a call from RESIDENT_HIDDEN is
        // ignored.
        if (this.mutableState.getValue() == LifecycleState.STARTING) {
            this.mutableState.setValue(LifecycleState.RESIDENT_VISIBLE);
        }
    }

    public final void markShown() {
        if (this.mutableState.getValue() == LifecycleState.RESIDENT_HIDDEN || this.mutableState.getValue() == LifecycleState.STARTING) {
            this.mutableState.setValue(LifecycleState.RESIDENT_VISIBLE);
        }
    }

    public final void markHidden() {
        if (this.mutableState.getValue() == LifecycleState.RESIDENT_VISIBLE) {
            this.mutableState.setValue(LifecycleState.RESIDENT_HIDDEN);
        }
    }

    /** Moves to QUIT_REQUESTED unless a quit is already under way; returns whether the state changed. */
    public final boolean requestQuit() {
        // Example: two calls from RESIDENT_HIDDEN return true, then false, with the state left at
        // QUIT_REQUESTED.
        if (SetsKt.setOf(new LifecycleState[]{LifecycleState.QUIT_REQUESTED, LifecycleState.DRAINING_OR_CANCELLING, LifecycleState.TERMINATED}).contains(this.mutableState.getValue())) {
            return false;
        }
        this.mutableState.setValue(LifecycleState.QUIT_REQUESTED);
        return true;
    }

    public final void beginDraining() {
        this.mutableState.setValue(LifecycleState.DRAINING_OR_CANCELLING);
    }

    public final void restore() {
        if (this.mutableState.getValue() != LifecycleState.TERMINATED) {
            this.mutableState.setValue(LifecycleState.RESIDENT_VISIBLE);
        }
    }

    public final void terminate() {
        this.mutableState.setValue(LifecycleState.TERMINATED);
    }
}
