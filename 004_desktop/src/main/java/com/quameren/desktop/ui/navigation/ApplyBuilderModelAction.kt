/*
 * Wraps WorkflowManagerViewModel.applyWorkflowTemplate as a one-argument function, so each
 * WorkflowTemplate passed in goes straight to the view model.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.domain.models.builder.WorkflowTemplate as BuilderModel
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class ApplyBuilderModelAction(
    private val viewModel: WorkflowManagerViewModel
) : Function1<BuilderModel, Unit> {
    override fun invoke(model: BuilderModel) {
        viewModel.applyWorkflowTemplate(model)
    }
}
