/*
 * Immutable record of four float bounds for canvas content, with a readable toString and a hash
 * that mixes every component.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public record CanvasContentExtents(
  float minX,
  float minY,
  float maxRight,
  float maxBottom
) {
  @Override
  @NotNull
  public String toString() {
    // For example, bounds 0, 0, 800 and 600 print as CanvasContentExtents(minX=0.0, minY=0.0,
    // maxRight=800.0, maxBottom=600.0).
    return "CanvasContentExtents(minX=" + minX + ", minY=" + minY + ", maxRight=" + maxRight + ", maxBottom=" + maxBottom + ")";
  }

  @Override
  public int hashCode() {
    // Folds the components in declaration order with multiplier 31; Float.hashCode agrees with the
    // record's float equality, so 0.0 and -0.0 hash differently, as they compare unequal.
    return ((Float.hashCode(minX) * 31 + Float.hashCode(minY)) * 31 + Float.hashCode(maxRight)) * 31 + Float.hashCode(maxBottom);
  }
}
