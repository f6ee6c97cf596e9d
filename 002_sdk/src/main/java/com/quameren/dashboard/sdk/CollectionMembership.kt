package com.quameren.dashboard.sdk

/** Membership condition of a collection; [MetricPositive] is based on a variant metric. */
public sealed class CollectionMembership {
    public class MetricPositive internal constructor(public val metric: CollectionVariantMetric) : CollectionMembership()

    public companion object {
        /**
         * This is the public way to build MetricPositive, whose constructor is internal.
         */
        public fun metricPositive(metric: CollectionVariantMetric): MetricPositive = MetricPositive(metric)
    }
}
