/*
 * Writes a header row, a six-bar chart and a meter, all from constants, so every call emits
 * identical markup.
 */
package com.quameren.desktop.dashboard

import kotlinx.html.FlowContent
import kotlinx.html.div
import kotlinx.html.h2
import kotlinx.html.span

/** A static volume bar chart with fixed bar heights, followed by a meter. */
internal object VolumeChartRenderer : (FlowContent) -> Unit {
    override fun invoke(content: FlowContent) {
        content.div("row") {
            h2 { +"Volume" }
            span("spacer")
            span("dim num") { +"7 days" }
        }
        content.div("chart") {
            div("bars") {
                for ((i, h) in listOf(0.24, 0.52, 0.41, 0.78, 0.64, 0.9).withIndex()) {
                    // Only the fifth bar (index 4, height 0.64) gets the down class, and each
                    // height reaches styling as a CSS custom property, such as --h:0.9.
                    div(if (i == 4) "bar down" else "bar up") { attributes["style"] = "--h:$h" }
                }
            }
            div("axis") { +"Mon — Sat" }
        }
        content.div("meter") { attributes["style"] = "--v:.68" }
    }
}
