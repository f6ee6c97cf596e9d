/*
 * Appends one table row per CollectionItem to the given TBODY, and the metric fixed at
 * construction picks what the last cell shows.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.CollectionItem
import com.quameren.dashboard.sdk.CollectionVariantMetric
import com.quameren.dashboard.sdk.item
import kotlinx.html.FlowContent
import kotlinx.html.TBODY
import kotlinx.html.td
import kotlinx.html.tr

/**
 * Renders one data row: the row identity first, then the rank, title and
 * metric cells.
 */
internal class MetricRowRenderer(private val metric: CollectionVariantMetric) :
    (TBODY, CollectionItem) -> Unit {
    object NullableValueWriter : (FlowContent, Double?) -> Unit {
        override fun invoke(content: FlowContent, number: Double?) {
            // Null prints an em dash, and other values are truncated toward zero, so 3.9 gives "3"
            // and -2.7 gives "-2".
            with(content) { +(number?.toLong()?.toString() ?: "—") }
        }
    }

    override fun invoke(tbody: TBODY, item: CollectionItem) = tbody.tr {
        this.item(item)
        td("num") { item.rank(this) }
        // A missing title leaves an empty cell, which keeps the columns aligned.
        td { +(item.row.string("title") ?: "") }
        td("num") { item.metric(this, metric, NullableValueWriter) }
    }
}
