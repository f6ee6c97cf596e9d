/*
 * Immutable value holding a changed flag and a data revision. toString, hashCode and equals all
 * use both fields, so two results are equal only when both match.
 */
package com.quameren.desktop.datastore;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Result of writing a dashboard projection.
 *
 * @property changed whether the projection changed.
 * @property dataRevision the data revision of the result.
 */
@StabilityInferred(parameters = 1)
public final class DashboardProjectionWriteResult {
  private final boolean changed;
  private final long dataRevision;

  public DashboardProjectionWriteResult(boolean changed, long dataRevision) {
    this.changed = changed;
    this.dataRevision = dataRevision;
  }

  public final boolean getChanged() {
    return this.changed;
  }

  public final long getDataRevision() {
    return this.dataRevision;
  }

  @Override
  @NotNull
  public String toString() {
    return "DashboardProjectionWriteResult(changed=" + this.changed + ", dataRevision=" + this.dataRevision + ")";
  }

  @Override
  public int hashCode() {
    // Combines the fields as hash(changed) * 31 + hash(dataRevision). For example,
    // Boolean.hashCode(true) is 1231 and Long.hashCode(5) is 5, giving 1231 * 31 + 5 = 38166.
    return Boolean.hashCode(this.changed) * 31 + Long.hashCode(this.dataRevision);
  }

  @Override
  public boolean equals(@Nullable Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof DashboardProjectionWriteResult)) {
      return false;
    } else {
      DashboardProjectionWriteResult result = (DashboardProjectionWriteResult)other;
      if (this.changed != result.changed) {
         return false;
      } else return this.dataRevision == result.dataRevision;
    }
  }
}
