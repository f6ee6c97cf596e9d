/*
 * Exception thrown as an IllegalStateException that records how many page states were checked out
 * of the total, for a view check that ran out of time.
 */
package com.quameren.desktop.dashboard;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(
   parameters = 0
)
public final class ViewCheckTimeoutException extends IllegalStateException {
   private final int checkedStates;
   private final int totalStates;
   public static final int $stable = 8;

   /**
    * The counts are stored as given without any range check. For example, 3 and 10 give "after 3
    * of 10 page states."
    */
   public ViewCheckTimeoutException(int checkedStates, int totalStates) {
      super("The view check ran out of time after " + checkedStates + " of " + totalStates + " page states.");
      this.checkedStates = checkedStates;
      this.totalStates = totalStates;
   }

   public final int getCheckedStates() {
      return this.checkedStates;
   }

   public final int getTotalStates() {
      return this.totalStates;
   }
}
