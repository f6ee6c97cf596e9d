package com.quameren.desktop.dashboard

import kotlinx.serialization.json.JsonArray

/**
 * The runs shown on a dashboard together with the dashboard bundle.
 */
class DashboardItems(
    val items: List<DashboardViewRun>,
    val options: DashboardBundle,
) {
    /** True when there is at least one run and every run is ok. */
    fun allOk(): Boolean = items.isNotEmpty() && items.all { it.isOk }

    /**
     * Describes the runs that are not ok, listing at most three of them
     * after [prefix].
     */
    fun describeProblems(prefix: String): String {
        val problems = items.filter { !it.isOk }
        // With no failing runs, examples is empty and the result is just the prefix, a space and a
        // period.
        val examples = problems.take(3).joinToString("; ") { it.describe() }
        // Example: five failing runs list three, then "; and 2 more."
        val extra = if (problems.size > 3) "; and ${problems.size - 3} more." else "."
        return "$prefix $examples$extra"
    }

    /** Serializes every run to JSON. */
    fun toJsonArray(): JsonArray =
        JsonArray(items.map { toJson(it, withDetails = false) })
}
