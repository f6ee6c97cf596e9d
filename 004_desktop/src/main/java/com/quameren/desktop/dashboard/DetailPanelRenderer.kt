/*
 * Writes a fixed heading, description and disclosure menu into the flow content it is invoked on.
 * As a function type, it can be passed wherever a (FlowContent) -> Unit block is expected.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.RenderContext
import kotlinx.html.FlowContent
import kotlinx.html.a
import kotlinx.html.details
import kotlinx.html.div
import kotlinx.html.h2
import kotlinx.html.p
import kotlinx.html.summary

/** Renders the detail panel with a collapsible actions menu. */
internal class DetailPanelRenderer(private val context: RenderContext) : (FlowContent) -> Unit {
    override fun invoke(content: FlowContent) {
        with(content) {
            h2 { +"Detail panel" }
            p { +"A two-pane layout uses the same panel primitive." }
            details(classes = "menu") {
                summary(classes = "action") { +"More actions" }
                div(classes = "stack") {
                    // This href is the only dynamic value, and it comes from the RenderContext
                    // passed to the constructor.
                    a(href = context.link("overview"), classes = "link") { +"Open overview" }
                }
            }
        }
    }
}
