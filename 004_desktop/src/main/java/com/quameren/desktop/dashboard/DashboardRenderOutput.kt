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
)
