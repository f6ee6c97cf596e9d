package com.quameren.desktop.domain.projectpackage;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspending. The accept or refuse Boolean comes back through the continuation and depends on both
 * root and catalogVersion.
 */
public interface ProjectPackageValidator {

    /**
     * Runs the project-package acceptance checks against [root] for the given [catalogVersion]
     * and returns true when the package is accepted, false when it is refused.
     */
    @Nullable
    Object check(@NotNull String root, int catalogVersion, @NotNull Continuation<? super Boolean> $completion);
}
