package com.quameren.desktop.domain.projectpackage;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspending look-up of the catalog version number of a project template; completes with an
 * integer result, or null when the catalog cannot be read or has no such version.
 */
public interface ProjectPackageCopier
{
  
  /**
   * Suspending; may return a suspension marker, with the Integer result then delivered through
   * completion.
   */
  @Nullable
  Object resolveProjectVersion(@NotNull String templateId, @NotNull String versionId, @NotNull Continuation<? super Integer> completion);
}
