/*
 * Applies one path transform to the paths in a portable workflow's input bindings, project-path
 * route decisions, and static file or folder canvas items. Each collection is mapped separately
 * and reassembled with copy, so other fields and entries stay unchanged.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.workflows.PortableCanvasItemKind
import com.quameren.desktop.data.marketplace.workflows.PortableInputBinding
import com.quameren.desktop.data.marketplace.workflows.PortableRouteDecisionSource
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflowControl

fun rewriteWorkflowPaths(workflow: PortableWorkflow, transform: (String) -> String): PortableWorkflow {
    val bindings = workflow.inputBindings.map { input ->
        input.copy(binding = rewriteBindingPaths(input.binding, transform))
    }
    // Only Route controls whose decision source is a ProjectPath are rewritten; other controls
    // pass through as the same instances.
    val routes = workflow.controls.map { control ->
        val decisionSource = (control as? PortableWorkflowControl.Route)?.decisionSource
        if (decisionSource is PortableRouteDecisionSource.ProjectPath) {
            (control as PortableWorkflowControl.Route).copy(
                decisionSource = decisionSource.copy(path = transform(decisionSource.path)),
            )
        } else {
            control
        }
    }
    val items = workflow.canvasItems.map { item ->
        val path = item.path
        // Canvas items of other kinds, and static items with a null path, keep their path
        // untouched.
        if ((item.kind == PortableCanvasItemKind.STATIC_FILE || item.kind == PortableCanvasItemKind.STATIC_FOLDER) && path != null) {
            item.copy(path = transform(path))
        } else {
            item
        }
    }
    return workflow.copy(inputBindings = bindings, controls = routes, canvasItems = items)
}

private fun rewriteBindingPaths(
    binding: PortableInputBinding,
    transform: (String) -> String,
): PortableInputBinding {
    // UserFiles and UserFolders are rebuilt from their transformed paths, Mixed transforms both of
    // its lists, and any other binding is returned as is.
    return when (binding) {
        is PortableInputBinding.UserFiles -> {
            PortableInputBinding.UserFiles(binding.paths.map(transform))
        }
        is PortableInputBinding.UserFolders -> {
            PortableInputBinding.UserFolders(binding.paths.map(transform))
        }
        is PortableInputBinding.Mixed -> {
            binding.copy(
                userFiles = binding.userFiles.map(transform),
                userFolders = binding.userFolders.map(transform),
            )
        }
        else -> binding
    }
}
