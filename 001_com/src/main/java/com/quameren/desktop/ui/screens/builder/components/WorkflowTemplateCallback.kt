/*
 * Binds one workflow template to a callback, so calling it with no arguments passes that template
 * on.
 */
package com.quameren.desktop.ui.screens.builder.components

import com.quameren.desktop.domain.models.builder.WorkflowTemplate

internal class WorkflowTemplateCallback(
  private val callback: (WorkflowTemplate) -> Unit,
  private val template: WorkflowTemplate,
) : () -> Unit {
  override fun invoke() = callback(template)
}
