/*
 * Defines how one worker in a builder workflow is run, in the Java form of Kotlin suspend
 * functions: each method takes a trailing Continuation and returns Object. executeReactive starts
 * the run and yields a Flow of WorkflowEvent values. finalizeWorkerRun is a separate hook whose
 * default does nothing.
 */
package com.quameren.desktop.domain.usecases.builder.selection;

import com.quameren.desktop.domain.models.builder.WorkerExecutionState;
import com.quameren.desktop.domain.models.builder.WorkerInstance;
import com.quameren.desktop.domain.models.builder.Workflow;
import com.quameren.workerplugin.sdk.WorkflowEvent;

import java.io.File;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkerRunExecutor {

    /**
     * Start a worker run and return a live stream of its events.
     */
    @Nullable
    Object executeReactive(@NotNull WorkerInstance node, @NotNull Workflow workerWorkflow, @NotNull File runRoot, @NotNull WorkerExecutionState initialState, @NotNull ItemCountsReporter reporter, @NotNull Continuation<? super Flow<? extends WorkflowEvent>> continuation);

    /**
     * Finalizes a worker run. The default is a no-op.
     */
    @Nullable
    default Object finalizeWorkerRun(@NotNull WorkerInstance node, @NotNull Workflow upstreamWorkflow, @NotNull ItemCountsReporter reporter, @NotNull String generalComponentId, @NotNull Continuation<? super Unit> $completion) {
        // Passes this as the receiver to the static helper, so implementations that do not
        // override this method inherit the no-op.
        return defaultFinalizeWorkerRun(this, node, upstreamWorkflow, reporter, generalComponentId, $completion);
    }

    /**
     * Ignores every argument and returns Unit.INSTANCE at once, so the call completes without
     * suspending and never resumes the continuation.
     */
    static Object defaultFinalizeWorkerRun(WorkerRunExecutor workerRunExecutor, WorkerInstance workerInstance, Workflow workflow, ItemCountsReporter itemCountsReporter, String str, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }
}
