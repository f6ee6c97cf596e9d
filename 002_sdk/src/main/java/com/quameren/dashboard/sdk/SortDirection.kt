package com.quameren.dashboard.sdk

/**
 * Sort direction of a dashboard view.
 */
enum class SortDirection(
    /** Parameter value used on the dashboard URL (`dir=asc` / `dir=desc`). */
    val queryValue: String,
    /** SQL ordering keyword. */
    val sql: String,
) {
    ASC("asc", "ASC"),
    DESC("desc", "DESC"),
    ;

    /**
     * Matching ignores case, so "DESC" parses as DESC; null, empty or unknown values yield ASC
     * instead of failing.
     */
    companion object {
        /** Parses a `dir` URL value; anything unrecognised falls back to [ASC]. */
        fun parse(value: String?): SortDirection =
            entries.find { it.queryValue.equals(value, ignoreCase = true) } ?: ASC
        }
}
