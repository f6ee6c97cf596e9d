/*
 * Wraps the route summary so it can be rendered as a lazy list item. It passes the workflow,
 * route, run manifest and change callback straight through.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

/**
 * Renders route editor body.
 */
internal class RouteDetailBody(
  private val workflow: Workflow?,
  private val route: WorkflowControl.Route,
  private val manifest: WorkflowRunManifest?,
  private val onChange: (String) -> Unit,
) {
  @Composable
  fun renderBody(scope: LazyItemScope) {
    // The item scope is not used here.
    RouteSummary(workflow, route, manifest, onChange)
  }
}
