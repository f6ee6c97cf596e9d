package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.desktop.datastore.DatastoreRevisions

/**
 * The cache stores only outputs without rejections. A null CSS or script is stored as absent.
 */
data class DashboardRenderOutput(
  val html: String,
  val metadata: RenderMetadata,
  val validation: DashboardValidationResult,
  val queries: List<DashboardQueryMetric>,
  val revisions: DatastoreRevisions?,
  val authoredCss: String? = null,
  val authoredJavascript: String? = null
) {
  /**
   * The same output with a banner holding [message] at the top of the page; a warning banner
   * unless [warn] is false. Null when the page has no body to hold the banner.
   */
  fun withNotice(message: String, warn: Boolean = true): DashboardRenderOutput? {
    val document = org.jsoup.Jsoup.parse(html)
    val body = document.body() ?: return null
    body.prependElement("aside").addClass("banner").addClass(if (warn) "warn" else "ok").text(message)
    return copy(html = "<!doctype html>\n" + document.html())
  }
}
