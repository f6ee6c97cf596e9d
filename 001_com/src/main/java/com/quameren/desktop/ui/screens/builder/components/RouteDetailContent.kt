/*
 * Wraps the route preview section as a lazy list item, forwarding the route and its optional
 * preview result.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RoutePreview

/**
 * Renders route editor content.
 */
internal class RouteDetailContent(
  private val route: WorkflowControl.Route,
  private val routePreview: RoutePreview?,
) {
  @Composable
  fun renderContent(scope: LazyItemScope) {
    // routePreview may be null and is passed on unchanged.
    RoutePreviewSection(route, routePreview)
  }

}
