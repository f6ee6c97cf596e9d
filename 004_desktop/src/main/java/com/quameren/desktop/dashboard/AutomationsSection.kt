/*
 * Renders the Automations heading, then either an empty-state message or one card per row. Each
 * card is drawn by RunHealthView.automationCard with the same render context and since value.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.Rows
import kotlinx.html.FlowContent
import kotlinx.html.div
import kotlinx.html.h2
import kotlinx.html.p

internal class AutomationsSection(
    private val rows: Rows,
    private val view: RunHealthView,
    private val context: RenderContext,
    private val since: Long,
) : (FlowContent) -> Unit {
    override fun invoke(content: FlowContent) {
        with(content) {
            h2 { +"Automations" }
            if (rows.isEmpty) {
                div(classes = "empty") { +"No Automation is set up in this project." }
            } else {
                div(classes = "stack") {
                    // Here `this` is the stack div, so each card is appended inside it in
                    // rows.rows order.
                    rows.rows.forEach { view.automationCard(this, it, context, since) }
                }
                // This note appears only when at least one automation row exists.
                p(classes = "dim") { +"Scheduled runs need this computer on and Ipek open." }
            }
        }
    }
}
