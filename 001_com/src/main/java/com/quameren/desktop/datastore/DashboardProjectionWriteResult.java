/*
 * Immutable value holding whether a dashboard projection write changed anything and a data
 * revision number, with value-based equals, hashCode and toString.
 */
package com.quameren.desktop.datastore;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
        // Combines the fields as changed hash times 31 plus revision hash; for example,
        // changed=true (Boolean.hashCode 1231) with revision 5 gives 1231*31+5 = 38166.
        return (Boolean.hashCode(this.changed) * 31) + Long.hashCode(this.dataRevision);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DashboardProjectionWriteResult)) {
            return false;
        }
        // Two results are equal only when both the changed flag and the revision match, which
        // keeps equals consistent with hashCode.
        if (this.changed != ((DashboardProjectionWriteResult) other).changed) {
            return false;
        }
        if (this.dataRevision != ((DashboardProjectionWriteResult) other).dataRevision) {
            return false;
        }
        return true;
    }
}
