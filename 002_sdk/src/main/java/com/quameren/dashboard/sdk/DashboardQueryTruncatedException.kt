package com.quameren.dashboard.sdk

/**
 * A query returned more rows than the host row cap, so its result is incomplete.
 *
 * The message carries the advice, so a caller that only sees the exception still knows what to do.
 */
class DashboardQueryTruncatedException @JvmOverloads constructor(
    val label: String?,
    val returnedRows: Int,
    advice: String = "Aggregate or filter in SQL so the whole result fits, or call queryBounded(...) " +
        "with an explicit ORDER BY when a bounded prefix is intended.",
) : IllegalStateException(
    "Query ${label?.let { "'$it'" } ?: "(unlabelled)"} returned more rows than the host row cap " +
        "($returnedRows kept), so its result is incomplete. $advice",
)
