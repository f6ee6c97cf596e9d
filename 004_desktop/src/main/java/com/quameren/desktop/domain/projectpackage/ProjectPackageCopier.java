package com.quameren.desktop.domain.projectpackage;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspending copy out of a project package; completes with an integer result.
 */
public interface ProjectPackageCopier
{
  
  /**
   * Suspending; may return a suspension marker, with the Integer result then delivered through
   * completion.
   */
  @Nullable
  Object copy(@NotNull String source, @NotNull String destination, @NotNull Continuation<? super Integer> completion);
}
