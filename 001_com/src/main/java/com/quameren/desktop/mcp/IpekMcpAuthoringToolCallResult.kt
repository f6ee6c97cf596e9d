/*
 * Wraps an authoring result with an error flag and renders it as a plain-text report. asText walks
 * the result's optional sections in a fixed order: identifiers, operations, workflow and template
 * lists, validation, outline, build context, inspection, migration, routing and suggested tools.
 * Each section adds lines only when it is non-null or non-empty. Several lists are capped at 8, 12
 * or 20 entries without saying how many were left out. The final trim removes the trailing newline
 * left by the last appendLine, and asText never reads isError.
 */
package com.quameren.desktop.mcp

data class IpekMcpAuthoringToolCallResult(
    val result: IpekMcpAuthoringResult,
    val isError: Boolean
) {
    /**
     * The message is always the first line, even when every other section is absent, so a bare
     * result renders as just the message.
     */
    fun asText(): String = buildString {
        appendLine(result.message)
        result.workflowId?.let { appendLine("Workflow ID: $it") }
        result.workerId?.let { appendLine("Worker ID: $it") }
        result.controlId?.let { appendLine("Control ID: $it") }
        result.workflowRevision?.let { appendLine("Workflow revision: $it") }
        result.previewWorkflowRevision?.let { appendLine("Preview workflow revision: $it") }
        if (result.dryRun) appendLine("Dry run: true")
        result.errorCode?.let { appendLine("Error code: $it") }
        // The heading follows dryRun, so the same operation list reads as a preview or as applied
        // work; only the first 12 are listed.
        if (result.appliedOperations.isNotEmpty()) {
            appendLine(if (result.dryRun) "Preview operations:" else "Applied operations:")
            result.appliedOperations.take(12).forEach { operation ->
                appendLine("- #${operation.index} ${operation.op}: ${operation.message}")
            }
        }
        if (result.workflows.isNotEmpty()) {
            appendLine("Workflows:")
            // Unlike the template lists below, workflows are not capped, so every summary in the
            // result is printed.
            result.workflows.forEach { workflow ->
                appendLine(
                    "- ${workflow.id}: ${workflow.name}, workers=${workflow.workerCount}, " +
                        "controls=${workflow.controlCount}, connections=${workflow.connectionCount}, " +
                        "validation=${workflow.validationErrors} errors/${workflow.validationWarnings} warnings, " +
                        "revision=${workflow.workflowRevision}"
                )
            }
        }
        if (result.templates.isNotEmpty()) {
            appendLine("Worker templates:")
            result.templates.take(20).forEach { template ->
                appendLine("- ${template.id}: ${template.templateName} (${template.workerTypeId})")
            }
        }
        if (result.workflowTemplates.isNotEmpty()) {
            appendLine("Workflow templates:")
            result.workflowTemplates.take(20).forEach { template ->
                appendLine(
                    "- ${template.id}: ${template.templateName} " +
                        "(${template.workerCount} workers, ${template.connectionCount} connections)"
                )
            }
        }
        result.validation?.let { validation ->
            appendLine("Validation: ${if (validation.valid) "valid" else "has errors"}")
            // Errors that are not root causes are expected to clear once the
            // root causes are fixed; report the split instead of a bare total.
            val cascade = validation.errors - validation.rootCauseErrors
            if (cascade > 0) {
                appendLine(
                    "Errors: ${validation.errors} (${validation.rootCauseErrors} to fix, " +
                        "$cascade that should clear on their own), warnings: ${validation.warnings}"
                )
            } else {
                appendLine("Errors: ${validation.errors}, warnings: ${validation.warnings}")
            }
            // Root-cause issues first, derived issues last; the sort is stable
            // within each group.
            validation.issues
                .sortedBy { it.derivedFromWorkerId != null }
                .take(8)
                .forEach {
                    // Sorting on a Boolean puts false before true, so issues without
                    // derivedFromWorkerId take the eight slots first. Derived issues appear only
                    // if fewer than eight root causes exist, and each one names its upstream
                    // worker.
                    val cascadeAnnotation = it.derivedFromWorkerId?.let { upstream ->
                        " [caused by '$upstream' — no separate fix needed]"
                    }.orEmpty()
                    appendLine("- ${it.severity}/${it.code}: ${it.message}$cascadeAnnotation")
                }
        }
        // The "Showing" line appears only when totalWorkers is known. For example, 10 listed
        // workers and a total of 40 give "Showing 10 of 40 workers."
        result.outline?.let { outline ->
            outline.totalWorkers?.let { total ->
                appendLine("Showing ${outline.workers.size} of $total workers.")
            }
            appendLine("Workers:")
            outline.workers.forEach { worker ->
                val versionParts = listOfNotNull(
                    worker.version.latestInstalled?.let { "latest v$it" },
                    worker.version.latestBuilt?.let { "built, not installed v$it" },
                    if (worker.version.sourceChangedSinceLatestBuild == true) "source changed since last build" else null
                )
                val versionSuffix = if (versionParts.isEmpty()) "" else " (${versionParts.joinToString(", ")})"
                appendLine("- ${worker.name} (${worker.id}) — ${worker.type}$versionSuffix")
                // Only the names of explicitly set parameters are listed, not their values,
                // followed by the count the outline reports as still at default.
                if (worker.parameters.isNotEmpty()) {
                    appendLine(
                        "  set: ${worker.parameters.keys.joinToString()}; " +
                            "${worker.parametersAtDefault} at default"
                    )
                }
            }
            appendLine("Connections: ${outline.connections.size}, input bindings: ${outline.inputBindings.size}, controls: ${outline.controls.size}")
            outline.latestRun?.let { appendLine("Latest run: ${it.runId} (${it.status})") }
        }
        result.buildContext?.let { context ->
            appendLine("Build context: ${context.workers.size} worker contracts")
            context.latestRun?.let { appendLine("Latest run: ${it.runId} (${it.status}, artifacts=${it.artifactCount})") }
        }
        result.inspection?.let { inspection ->
            appendLine("Run scope: ${inspection.runPlan.runStartDescription}")
            inspection.latestRun?.let { appendLine("Latest run: ${it.runId} (${it.status}, artifacts=${it.artifactCount})") }
            // Only workers whose status is exactly "EXECUTABLE" are kept, in the plan's order.
            // ifBlank prints "none" when nothing is kept or every display name is blank.
            val executable = inspection.runPlan.orderedWorkers.filter { it.status == "EXECUTABLE" }
            appendLine("Will execute: ${executable.joinToString(" -> ") { it.displayName }.ifBlank { "none" }}")
            // The count covers every port with at least one attached source, while the listing
            // below stops at 12. So the count can exceed the number of lines shown, and the same
            // holds for routes.
            val inputPorts = inspection.inputPorts.filter { it.attachedSourceCount > 0 }
            appendLine("Linked input ports: ${inputPorts.size}")
            inputPorts.take(12).forEach { port ->
                appendLine(
                    "- ${port.workerName}.${port.portLabel}: " +
                        "${port.attachedSourceCount} attached, ${port.resolutionPolicy.lowercase()}"
                )
            }
            val routes = inspection.controls.filter { it.kind == "route" }
            appendLine("Routes: ${routes.size}")
            routes.take(12).forEach { route ->
                appendLine(
                    "- ${route.presentation ?: "route"} '${route.name}' id=${route.id}: " +
                        "source=${route.sourceCategory ?: "unknown"}, paths=${route.pathCount}, join=${route.matchingJoinId}"
                )
            }
        }
        result.migration?.let { migration ->
            val verb = when {
                migration.dryRun -> "Would migrate"
                migration.applied -> "Migrated"
                else -> "Pending migration"
            }
            appendLine(
                "$verb ${migration.workerCount} worker node(s) in " +
                    "${migration.workflowCount} workflow(s) to ${migration.pluginId}@v${migration.toVersion}"
            )
            migration.workflows.take(20).forEach { entry ->
                val from = entry.fromVersions.joinToString { "v$it" }.ifBlank { "unversioned" }
                appendLine("- ${entry.workflowName} (${entry.workflowId}): $from -> v${migration.toVersion}, ${entry.workerIds.joinToString()}")
            }
            migration.skipped.take(20).forEach { skip ->
                appendLine("- skipped ${skip.workflowName} (${skip.workflowId}): ${skip.reason}")
            }
        }
        result.routing?.let { appendLine("Routing: $it") }
        // Suggested tools are joined into one comma-separated line and come last, after routing.
        if (result.nextActions.isNotEmpty()) {
            appendLine("Suggested next tools: ${result.nextActions.joinToString()}")
        }
    }.trim()
}
