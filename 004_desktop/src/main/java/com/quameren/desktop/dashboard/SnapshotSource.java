/*
 * Gives the current snapshot id, which may be null, and fetches a snapshot's content by id as a
 * suspending call with a timeout.
 */
package com.quameren.desktop.dashboard;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SnapshotSource {
   @Nullable
   String currentSnapshotId();

   @Nullable
   Object fetchContent(@NotNull String id, long timeoutMillis, @NotNull Continuation<? super String> continuation);
}
