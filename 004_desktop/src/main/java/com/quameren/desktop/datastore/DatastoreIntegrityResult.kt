package com.quameren.desktop.datastore

/**
 * Result of a single integrity check.
 */
data class DatastoreIntegrityResult(
    /** True when the check passed. */
    val ok: Boolean,
    /** Time of the check. */
    @JvmField val checkedAt: Long,
    /** Failure detail. Null when none is given. */
    val detail: String? = null,
    /** True when the store is read-only after this check. */
    @JvmField val storeReadOnly: Boolean = false,
)
