package com.quameren.desktop.dashboard

/** The outcome of checking one view. */
data class DashboardViewReport(
    /** The checked page. */
    val page: String,
    /** The bundle id, or null. */
    val bundleId: String?,
    /** The render time in milliseconds, or null. */
    val renderMillis: Long?,
    /** The node count, or null. */
    val nodes: Int?,
    /** The error kind, or null. */
    val errorKind: String?,
) {
    /**
     * A plain Set of lowercase strings, so membership checks are exact and case-sensitive.
     */
    companion object {
        /** Reserved name tokens. */
        val RESERVED_NAMES: Set<String> = setOf(
            "script", "promise", "handler", "render", "register", "runtime", "data", "cleanup", "host",
        )
    }
}
