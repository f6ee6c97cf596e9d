package com.quameren.desktop.domain.projectpackage;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspending. The file count comes back as an Integer through the continuation.
 */
public interface PackageFileCounter {
    /**
     * Counts the files packaged under the given package root.
     */
    @Nullable
    Object countFiles(@NotNull String packageRootSafString, @NotNull String treeUri, @NotNull Continuation<? super Integer> $completion);
}
