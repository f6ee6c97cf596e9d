/*
 * Value type naming one foreign-key link, from dependentTable to referencedTable, that blocks an
 * owner reset. Equality and hash use both names.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
class DatastoreOwnerResetBlocker(
    val dependentTable: String,
    val referencedTable: String,
) {
    @Override
    override fun toString(): String {
        return "DatastoreOwnerResetBlocker(dependentTable=$dependentTable, referencedTable=$referencedTable)"
    }

    @Override
    override fun hashCode(): Int {
        var result = dependentTable.hashCode()
        // Order matters: (a, b) and (b, a) are unequal, and the 31 multiplier usually gives them
        // different hashes.
        result = 31 * result + referencedTable.hashCode()
        return result
    }

    @Override
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DatastoreOwnerResetBlocker) return false
        if (dependentTable != other.dependentTable) return false
        if (referencedTable != other.referencedTable) return false
        return true
    }
}
