package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonObject

internal suspend fun IpekMcpWorkflowAuthoringService.callToolResult(
    toolName: String,
    arguments: JsonObject
): IpekMcpAuthoringToolCallResult? {
    // An unknown tool name returns null, not an error result, and is never audited.
    val definition = IpekMcpWorkflowAuthoringService.toolDefinitionsByName[toolName] ?: return null
    val resultAttempt = runCatching {
        // Parsing the view before dispatch means invalid view arguments fail before the tool runs,
        // so a write tool is never applied when its response cannot be shaped.
        val responseView = authoringResponseView(arguments = arguments, toolName = toolName)
        // A name that has a definition but no branch here still yields an error result through the
        // thrown exception.
        val result = when (toolName) {
            "list_workflows" -> listWorkflows()
            "list_worker_templates" -> listWorkerTemplates()
            "list_workflow_templates" -> listWorkflowTemplates()
            "get_workflow_design" -> getWorkflowDesign(arguments, responseView)
            "validate_workflow_design" -> validateWorkflowDesign(arguments)
            "apply_workflow_patch" -> applyWorkflowPatch(arguments)
            "set_workflow_run_start" -> setWorkflowRunStart(arguments)

            "create_workflow" -> createWorkflow(arguments)
            "update_workflow_metadata" -> updateWorkflowMetadata(arguments)
            "delete_workflow" -> deleteWorkflow(arguments)
            "add_worker_from_template" -> addWorkerFromTemplate(arguments)
            "add_static_source_node" -> addStaticSourceNode(arguments)
            "update_worker" -> updateWorker(arguments)
            "remove_worker" -> removeWorker(arguments)
            "update_workflow_canvas_view" -> updateWorkflowCanvasView(arguments)
            "migrate_workflows_to_version" -> migrateWorkflowsToVersion(arguments)

            "connect_workers" -> connectWorkers(arguments)
            "disconnect_workers" -> disconnectWorkers(arguments)
            "add_worker_to_workflow" -> addWorkerToWorkflow(arguments)
            "bind_input_sources" -> bindInputSources(arguments)
            "clear_input_binding" -> clearInputBinding(arguments)
            "update_worker_canvas_position" -> updateWorkerCanvasPosition(arguments)

            "remove_canvas_item" -> removeCanvasItem(arguments)
            "update_canvas_item_position" -> updateCanvasItemPosition(arguments)

            "save_worker_template" -> saveWorkerTemplate(arguments)
            "delete_worker_template" -> deleteWorkerTemplate(arguments)
            "save_workflow_template" -> saveWorkflowTemplate(arguments)
            "apply_workflow_template" -> applyWorkflowTemplate(arguments)
            "delete_workflow_template" -> deleteWorkflowTemplate(arguments)

            "route_list_fields" -> routeListFields(arguments)
            "route_list_sources" -> routeListSources(arguments)
            "route_get_decision" -> routeGetDecision(arguments)
            "route_preview_decision" -> routePreviewDecision(arguments)
            "route_list_exclusive_input_groups" -> routeListExclusiveInputGroups(arguments)
            "switch_worker_version" -> switchWorkerVersion(arguments)
            else -> throw IpekMcpWorkflowAuthoringService.IpekMcpAuthoringException("Unsupported authoring tool: $toolName")
        }
        // Shaping the success result runs inside the attempt, so a failure here becomes an error
        // result too.
        forResponseView(result = result, toolName = toolName, responseView = responseView)
    }

    val callResult = resultAttempt.fold(
        onSuccess = { IpekMcpAuthoringToolCallResult(result = it, isError = false) },
        onFailure = { throwable ->
            // Invalid view arguments must not hide the original failure, so fall back to the tool's default view.
            val responseView = runCatching { authoringResponseView(arguments = arguments, toolName = toolName) }
                .getOrDefault(defaultResponseView(toolName))
            IpekMcpAuthoringToolCallResult(
                result = forResponseView(
                    result = failureResult(throwable),
                    toolName = toolName,
                    responseView = responseView
                ),
                isError = true
            )
        }
    )

    // Every call to a non-read-only tool is audited, failed ones included, with ok and errorCode
    // taken from the result.
    if (!definition.readOnlyHint) {
        // IDs from the result win over the arguments, so IDs known only after the call still reach
        // the audit. If auditLog is null, nothing is recorded.
        auditLog?.record(
            toolName = toolName,
            workflowId = callResult.result.workflowId ?: safeStringArg(arguments, "workflowId"),
            workerId = callResult.result.workerId ?: safeStringArg(arguments, "workerId"),
            destructive = definition.destructiveHint,
            ok = callResult.result.ok,
            errorCode = callResult.result.errorCode,
            message = callResult.result.message
        )
    }

    return callResult
}
