/*
 * Binds one worker template to a callback, so calling it with no arguments passes that template
 * on.
 */
package com.quameren.desktop.ui.screens.builder.components

import com.quameren.desktop.domain.models.builder.WorkerTemplate

internal class WorkerTemplateCallback(
  private val callback: (WorkerTemplate) -> Unit,
  private val template: WorkerTemplate,
) : () -> Unit {
  override fun invoke() = callback(template)
}
