/*
 * Shows a single-line text field bound to a route's name. Each edit builds a copy of the route
 * with the new name, cut to 80 characters, and passes it to onRename. The field only displays
 * route.name, so its text changes only when the caller supplies a new Route. When readOnly is
 * true, the field is disabled.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.domain.models.builder.WorkflowControl.Route

internal class RouteNameFieldItem(
  private val route: Route,
  private val readOnly: Boolean,
  private val onRename: (Route) -> Unit,
) {

  @Composable
  fun LazyItemScope.Field() {
    OutlinedTextField(
      value = route.name,
      onValueChange = { renameRoute(onRename, route, it) },
      enabled = !readOnly,
      singleLine = true,
      label = ButtonStyles.FlowControlButtonLabels.routeNameLabel(),
      modifier = Modifier.fillMaxWidth().testTag("flow_control_route_name"),
    )
  }

  // Route names are capped at 80 characters.
  private fun renameRoute(onRename: (Route) -> Unit, route: Route, name: String) {
    // take(80) truncates rather than rejects, so a pasted 100-character name keeps its first 80
    // characters, and shorter input passes through unchanged.
    onRename(route.copy(name = name.take(80)))
  }
}
