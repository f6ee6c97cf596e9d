package com.quameren.desktop.data.marketplace;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compatibility checker contract.
 */
public interface MarketplaceVersionChecker {
  /**
   * Checks the given compatibility requirement.
   *
   * @param pluginCompatibilityRequirement the requirement to check
   */
  @Nullable
  Object checkCompatibility(
    @NotNull String pluginCompatibilityRequirement,
    @NotNull Continuation<? super HttpResponse2> continuation
  );
}
