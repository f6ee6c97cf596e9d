/*
 * Renders a fixed placeholder page: a heading block, a note on how the project dashboard gets
 * built and where run information lives, then reports unknown data freshness. Nothing in the
 * output depends on project data.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.FreshnessStatus
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.dashboard.sdk.ViewState
import kotlinx.html.FlowContent
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.main
import kotlinx.html.p
import kotlinx.html.section

/** Placeholder dashboard shown while no project dashboard has been built yet. */
class EmptyDashboardView : DashboardView() {

  /**
   * Being an extension on FlowContent, this appends its markup into whatever HTML element the
   * caller is building; the state argument is not read.
   */
  override fun FlowContent.render(
    context: RenderContext,
    state: ViewState,
  ): RenderMetadata {
    main(classes = "page") {
      div(classes = "head") {
        div {
          div(classes = "eyebrow") { +"Project dashboard" }
          h1(classes = "title") { +"Nothing here yet" }
          p(classes = "subtitle") {
            +"Your AI builds this dashboard from your project's data and workflows."
          }
        }
      }

      section(classes = "section") {
        div(classes = "empty") {
          p {
            +"Copy the sample prompt from the toolbar, describe the charts, tables and results you want, "
            +"and send it to your AI app. This dashboard appears here once your AI has built and activated it."
          }
          p(classes = "dim") {
            +"Runs, failures and upcoming Automations are on the Run health dashboard."
          }
        }
      }
    }
    // No data is read here, so the metadata carries a null as-of time with UNKNOWN freshness.
    return context.dataAsOf(null, FreshnessStatus.UNKNOWN)
  }
}
