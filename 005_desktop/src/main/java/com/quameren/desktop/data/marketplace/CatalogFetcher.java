package com.quameren.desktop.data.marketplace;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches catalog files.
 */
public interface CatalogFetcher {
  /**
   * Fetches the given URL.
   *
   * @param url the URL to fetch
   */
  @Nullable
  Object fetch(
    @NotNull String url,
    @NotNull Continuation<? super CatalogResponse> continuation
  );
}
