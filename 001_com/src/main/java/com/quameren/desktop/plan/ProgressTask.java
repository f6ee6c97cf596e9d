package com.quameren.desktop.plan;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A task that reports fractional progress. */
public interface ProgressTask {
    /**
     * runWithProgress is a Kotlin suspend function. Java callers may get the COROUTINE_SUSPENDED
     * marker instead of a finished result.
     */
    boolean isReady();

    boolean isRunning();

    /** Runs the task, reporting progress to {@code onFraction}. */
    @Nullable
    Object runWithProgress(@NotNull Function1<? super Float, Unit> onFraction, @NotNull Continuation<? super Unit> continuation);
}
