/*
 * Declares suspending storage for assistant entries: store a pair of strings, fetch a
 * ProjectMemoryEntry reply for a string, and delete by string.
 */
package com.quameren.desktop.assistant;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssistantStore {
    @Nullable
    Object deleteEntry(@NotNull String str, @NotNull Continuation<? super Unit> continuation);

    /**
     * As with any Kotlin suspend function called from Java, the Object result is either the value
     * or a suspension marker.
     */
    @Nullable
    Object fetchReply(@NotNull String str, @NotNull Continuation<? super ProjectMemoryEntry> continuation);

    @Nullable
    Object storeEntry(@NotNull String str, @NotNull String str2, @NotNull Continuation<? super Unit> continuation);
}
