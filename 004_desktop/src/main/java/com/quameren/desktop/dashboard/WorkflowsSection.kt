/*
 * Renders the Workflows heading, then either an empty-state message or a table with a fixed
 * four-column header. Each entry in rows.rows becomes one body row, drawn by
 * RunHealthView.workflowRow with the shared render context and since value.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.Rows
import kotlinx.html.FlowContent
import kotlinx.html.caption
import kotlinx.html.div
import kotlinx.html.h2
import kotlinx.html.table
import kotlinx.html.tbody
import kotlinx.html.th
import kotlinx.html.thead
import kotlinx.html.tr

/**
 * The dashboard's Workflows section: a table with each workflow's latest run and last success.
 */
internal class WorkflowsSection(
    private val rows: Rows,
    private val view: RunHealthView,
    private val context: RenderContext,
    private val since: Long,
) : (FlowContent) -> Unit {
    override fun invoke(content: FlowContent) {
        with(content) {
            h2 { +"Workflows" }
            if (rows.isEmpty) {
                div(classes = "empty") { +"No workflow has run yet." }
            } else {
                div(classes = "tablewrap") {
                    table(classes = "table") {
                        caption { +"Each workflow's latest run and last success" }
                        // The cells emitted by workflowRow have to follow this column order for
                        // values to line up under their headers.
                        thead { tr {
                            th { +"Workflow" }
                            th { +"Latest run" }
                            th { +"Last success" }
                            // The "num" class marks the only numeric column; the matching cell in
                            // each row would need the same class to align alike.
                            th(classes = "num") { +"Last 7 days" }
                        } }
                        tbody {
                            // Here `this` is the tbody, so rows are appended in rows.rows order.
                            rows.rows.forEach { view.workflowRow(this, it, context, since) }
                        }
                    }
                }
            }
        }
    }
}
