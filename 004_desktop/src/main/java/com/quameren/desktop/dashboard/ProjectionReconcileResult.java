/*
 * Immutable value that holds whether a reconcile changed anything, plus a run count and an
 * automation count. Equality and hashing use all three fields.
 */
package com.quameren.desktop.dashboard;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(
   parameters = 1
)
public final class ProjectionReconcileResult {
   private final int runCount;
   private final int automationCount;

   public ProjectionReconcileResult(boolean changed, int runCount, int automationCount) {
      super();
      this.changed = changed;
      this.runCount = runCount;
      this.automationCount = automationCount;
   }

   /**
    * Fields are compared in the order changed, runCount, automationCount, and the first difference
    * returns false.
    */
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ProjectionReconcileResult)) {
         return false;
      } else {
         ProjectionReconcileResult that = (ProjectionReconcileResult)other;
         if (this.changed != that.changed) {
            return false;
         } else if (this.runCount != that.runCount) {
            return false;
         } else {
            if (this.automationCount != that.automationCount) {
               return false;
            }

            return true;
         }
      }
   }

   private final boolean changed;

   @NotNull
   public String toString() {
      return "DashboardProjectionReconcileResult(changed=" + this.changed + ", runCount=" + this.runCount + ", automationCount=" + this.automationCount + ")";
   }

   /**
    * Hashes are combined with multiplier 31. For example, true, 2, 3 gives (1231*31+2)*31+3 =
    * 1183056.
    */
   public int hashCode() {
      int result = Boolean.hashCode(this.changed);
      result = result * 31 + Integer.hashCode(this.runCount);
      result = result * 31 + Integer.hashCode(this.automationCount);
      return result;
   }
}
