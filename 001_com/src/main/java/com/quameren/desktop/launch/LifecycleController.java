/*
 * Holds the shell's current LifecyclePhase in a MutableStateFlow that starts at STARTING, and
 * publishes it only through a read-only StateFlow so observers cannot set it. Each method moves
 * the phase: most read the current value and change it only from certain phases, while
 * startDraining and terminate overwrite it unconditionally. requestQuit is the only method
 * reporting whether it acted, succeeding only from STARTING, RESIDENT_VISIBLE or RESIDENT_HIDDEN.
 */
package com.quameren.desktop.launch;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;

/**
 * Shell lifecycle state machine.
 */
@StabilityInferred(parameters = 0)
public final class LifecycleController {
    @NotNull private final MutableStateFlow<LifecyclePhase> mutableState = StateFlowKt.MutableStateFlow(LifecyclePhase.STARTING);
    @NotNull private final StateFlow<LifecyclePhase> state = FlowKt.asStateFlow(mutableState);

    @NotNull
    public final StateFlow<LifecyclePhase> getState() {
        return state;
    }

    public final void markVisible() {
        // Acts only on the first move out of STARTING; after hide, calling this again does
        // nothing, and show is the way back to visible.
        if (mutableState.getValue() == LifecyclePhase.STARTING) {
            mutableState.setValue(LifecyclePhase.RESIDENT_VISIBLE);
        }
    }

    /**
     * Also accepts STARTING, so calling show before markVisible reaches the same RESIDENT_VISIBLE
     * phase.
     */
    public final void show() {
        // Idempotent.
        if (mutableState.getValue() == LifecyclePhase.RESIDENT_HIDDEN
                || mutableState.getValue() == LifecyclePhase.STARTING) {
            mutableState.setValue(LifecyclePhase.RESIDENT_VISIBLE);
        }
    }

    public final void hide() {
        // Idempotent.
        if (mutableState.getValue() == LifecyclePhase.RESIDENT_VISIBLE) {
            mutableState.setValue(LifecyclePhase.RESIDENT_HIDDEN);
        }
    }

    /** Returns true if the transition was accepted. */
    public final boolean requestQuit() {
        LifecyclePhase current = mutableState.getValue();
        // Any phase at or past QUIT_REQUESTED rejects a repeated request, so a second quit returns
        // false and leaves the phase as it is.
        if (current == LifecyclePhase.QUIT_REQUESTED
                || current == LifecyclePhase.DRAINING_OR_CANCELLING
                || current == LifecyclePhase.CLOSING
                || current == LifecyclePhase.TERMINATED) return false;
        mutableState.setValue(LifecyclePhase.QUIT_REQUESTED);
        return true;
    }

    public final void startDraining() {
        // No guard on the current phase, so this replaces even CLOSING or TERMINATED.
        mutableState.setValue(LifecyclePhase.DRAINING_OR_CANCELLING);
    }

    public final void beginClosing() {
        // TERMINATED is kept; any other phase, including STARTING, becomes CLOSING.
        if (mutableState.getValue() == LifecyclePhase.TERMINATED) return;
        mutableState.setValue(LifecyclePhase.CLOSING);
    }

    /** Returns to RESIDENT_VISIBLE unless closing or terminated. */
    public final void resume() {
        LifecyclePhase current = mutableState.getValue();
        // Unlike show, this also brings QUIT_REQUESTED and DRAINING_OR_CANCELLING back to
        // RESIDENT_VISIBLE.
        if (current != LifecyclePhase.CLOSING && current != LifecyclePhase.TERMINATED) {
            mutableState.setValue(LifecyclePhase.RESIDENT_VISIBLE);
        }
    }

    public final void terminate() {
        // Unconditional; after this only startDraining, beginClosing is ignored, and resume does
        // nothing.
        mutableState.setValue(LifecyclePhase.TERMINATED);
    }

}
