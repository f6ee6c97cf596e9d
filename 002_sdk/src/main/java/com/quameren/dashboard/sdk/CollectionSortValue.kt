/*
 * These are the internal sort values, one type per CollectionSort kind, and every per-row value is
 * nullable; Metric carries a selector id and a map of nullable doubles.
 */
package com.quameren.dashboard.sdk

internal sealed interface CollectionSortValue {
    data class Text(val value: String?) : CollectionSortValue
    data class Num(val value: Double?) : CollectionSortValue
    data class Time(val value: Long?) : CollectionSortValue
    data class Metric(val selectorId: String, val byVariant: Map<String, Double?>) : CollectionSortValue
}
