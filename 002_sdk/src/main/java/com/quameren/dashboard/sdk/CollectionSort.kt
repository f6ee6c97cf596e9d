/*
 * Describes how a collection can be sorted: each option has a key and a default direction, and is
 * bound to a text, numeric or time column or to a variant metric. The base constructor is private
 * and each subclass constructor is internal, so callers outside the module get instances only
 * through the companion factories. Each factory checks the key with CollectionRules.requireKey
 * before it builds the typed field or wraps the metric.
 */
package com.quameren.dashboard.sdk

sealed class CollectionSort private constructor(
    val key: String,
    val defaultDirection: SortDirection
) {
    class Text internal constructor(
        key: String,
        val field: CollectionField.Text,
        defaultDirection: SortDirection
    ) : CollectionSort(key, defaultDirection)

    class Numeric internal constructor(
        key: String,
        val field: CollectionField.Numeric,
        defaultDirection: SortDirection
    ) : CollectionSort(key, defaultDirection)

    class Time internal constructor(
        key: String,
        val field: CollectionField.Time,
        defaultDirection: SortDirection
    ) : CollectionSort(key, defaultDirection)

    class Metric internal constructor(
        key: String,
        val metric: CollectionVariantMetric,
        defaultDirection: SortDirection
    ) : CollectionSort(key, defaultDirection)

    companion object {
        /**
         * Text sorts default to ascending, while the number, instant and metric factories default
         * to descending.
         */
        fun text(key: String, column: String, defaultDirection: SortDirection = SortDirection.ASC): Text {
            // The key check runs before CollectionField.text builds the field from the column.
            CollectionRules.requireKey(key, "sort")
            return Text(key, CollectionField.text(column), defaultDirection)
        }

        fun number(key: String, column: String, defaultDirection: SortDirection = SortDirection.DESC): Numeric {
            CollectionRules.requireKey(key, "sort")
            return Numeric(key, CollectionField.number(column), defaultDirection)
        }

        fun instant(key: String, column: String, defaultDirection: SortDirection = SortDirection.DESC): Time {
            CollectionRules.requireKey(key, "sort")
            return Time(key, CollectionField.instant(column), defaultDirection)
        }

        fun metric(key: String, metric: CollectionVariantMetric, defaultDirection: SortDirection = SortDirection.DESC): Metric {
            CollectionRules.requireKey(key, "sort")
            return Metric(key, metric, defaultDirection)
        }
    }
}
