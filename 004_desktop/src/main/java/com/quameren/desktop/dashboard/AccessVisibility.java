/*
 * Visibility levels, each paired with a readable label that is set once in the constructor.
 */
package com.quameren.desktop.dashboard;

import org.jetbrains.annotations.NotNull;

public enum AccessVisibility {
   PUBLIC("Public"),
   RESTRICTED("Restricted by provider"),
   UNKNOWN("Unknown");

   @NotNull
   private final String label;

   private AccessVisibility(String label) {
      this.label = label;
   }
}
