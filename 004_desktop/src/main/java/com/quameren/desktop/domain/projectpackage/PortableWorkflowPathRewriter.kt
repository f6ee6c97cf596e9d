/*
 * Returns a copy of a portable workflow in which the path strings it carries are passed through a
 * caller-supplied transform, leaving all other fields as they were. Paths are rewritten in input
 * bindings, in static file and folder canvas items, and in route controls whose decision source is
 * a project path.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.workflows.PortableCanvasItemKind
import com.quameren.desktop.data.marketplace.workflows.PortableInputBinding
import com.quameren.desktop.data.marketplace.workflows.PortableRouteDecisionSource
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflowControl

fun rewriteWorkflowPaths(
    workflow: PortableWorkflow,
    transform: (String) -> String,
): PortableWorkflow =
    workflow.copy(
        inputBindings =
            workflow.inputBindings.map { item ->
                item.copy(binding = rewriteBindingPaths(item.binding, transform))
            },
        canvasItems =
            workflow.canvasItems.map { item ->
                if ((item.kind == PortableCanvasItemKind.STATIC_FILE || item.kind == PortableCanvasItemKind.STATIC_FOLDER) &&
                    item.path != null
                ) {
                    // Only STATIC_FILE and STATIC_FOLDER items with a non-null path are
                    // transformed; other items are kept unchanged.
                    item.copy(path = transform(item.path!!))
                } else {
                    item
                }
            },
        controls =
            workflow.controls.map { control ->
                if (control is PortableWorkflowControl.Route) {
                    val source = control.decisionSource
                    // Routes with any other decision source, and all non-route controls, are
                    // returned as they are.
                    if (source is PortableRouteDecisionSource.ProjectPath) {
                        control.copy(decisionSource = source.copy(path = transform(source.path)))
                    } else {
                        control
                    }
                } else {
                    control
                }
            },
    )

/**
 * UserFolders and UserFiles are rebuilt from their mapped path lists, Mixed maps both of its
 * lists, and every other binding kind passes through untouched.
 */
private fun rewriteBindingPaths(
    binding: PortableInputBinding,
    transform: (String) -> String,
): PortableInputBinding =
    when (binding) {
        is PortableInputBinding.UserFolders -> PortableInputBinding.UserFolders(binding.paths.map(transform))
        is PortableInputBinding.UserFiles -> PortableInputBinding.UserFiles(binding.paths.map(transform))
        is PortableInputBinding.Mixed ->
            binding.copy(
                userFiles = binding.userFiles.map(transform),
                userFolders = binding.userFolders.map(transform),
            )
        else -> binding
    }
