package com.quameren.desktop.domain.projectpackage;

import com.quameren.desktop.data.marketplace.CatalogFileRef;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspending. The CatalogFileRef comes back through the continuation and may be null, so callers
 * must handle the case where nothing resolved.
 */
public interface ProjectPackageFileResolver {

    /**
     * Resolves a file at the project-package root to a CatalogFileRef.
     * Returns null when no file is resolvable.
     */
    @Nullable
    Object resolve(@NotNull String root, int catalogVersion, @NotNull Continuation<? super CatalogFileRef> $completion);
}
