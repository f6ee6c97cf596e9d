/*
 * Packages the datasets of a dashboard render with when their data holds and how fresh it is, and
 * rejects more than 20 datasets or a repeated dataset id at construction.
 */
package com.quameren.dashboard.sdk

import java.time.Instant

/** Typed data handed to a dashboard render. */
class DashboardData(
    val datasets: List<PublicationDataset>,
    val dataAsOf: DataAsOf,
    val freshness: FreshnessStatus,
) {
    /**
     * A null instant yields Unknown and, unless given, UNKNOWN freshness; any instant defaults to
     * FRESH.
     */
    constructor(
        datasets: List<PublicationDataset>,
        dataAsOf: Instant?,
        freshness: FreshnessStatus? = null,
    ) : this(
        datasets,
        dataAsOf?.let(DataAsOf::Known) ?: DataAsOf.Unknown,
        freshness ?: if (dataAsOf == null) FreshnessStatus.UNKNOWN else FreshnessStatus.FRESH,
    )

    init {
        require(datasets.size <= 20) { "A dashboard may return at most 20 datasets." }
        val duplicateId = datasets.groupingBy { it.id }.eachCount().filterValues { it > 1 }.keys.firstOrNull()
        require(duplicateId == null) { "Dataset '$duplicateId' is returned more than once." }
    }

    companion object {
        val EMPTY = DashboardData(emptyList(), DataAsOf.Unknown, FreshnessStatus.UNKNOWN)
    }
}
