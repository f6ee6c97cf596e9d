/*
 * Two Kotlin suspending functions seen from Java. Each delivers its result through the
 * Continuation, and a null timeoutMillis is allowed. One turns a prepared action into a
 * confirmation, and the other turns a plan into a prepared action.
 */
package com.quameren.desktop.dashboard;

import com.quameren.dashboard.sdk.ActionResult;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectionReconciler {
   @Nullable
   Object reconcileProjection(@NotNull DashboardPreparedAction action, @Nullable Long timeoutMillis, @NotNull Continuation<? super ActionConfirmation> continuation);

   @Nullable
   Object reconcilePlan(@NotNull ActionResult.Plan plan, @Nullable Long timeoutMillis, @NotNull Continuation<? super DashboardPreparedAction> continuation);
}
