/*
 * Renders a Workflow as a plain-text summary with fixed, labelled sections in a fixed order: run
 * start, workers, port connections, input bindings, flow controls, control connections, exclusive
 * input groups and canvas item counts. Each section prints "none" when its collection is empty.
 * Worker ids are swapped for display names through one lookup map built per call, with the raw id
 * used when no worker matches. Free text such as output folders, control names, path labels and
 * user paths goes through the SecretRedactor, while project paths and parameter values are never
 * printed.
 */
package com.quameren.desktop.assistant

import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

/**
 * Holds no state besides the redactor, so one instance can summarize any number of workflows; a
 * SecretRedactor is built by default when none is supplied.
 */
class WorkflowSummarizer(
    private val redactor: SecretRedactor = SecretRedactor(),
) {
    /**
     * Builds every section into one buffer and trims the result, which drops the trailing newline
     * left by the last appendLine.
     */
    fun describe(workflow: Workflow): String {
        return buildString {
            // With duplicate worker ids, associate keeps the last worker's name. Every lookup
            // below falls back to the raw id, so references to missing workers still print.
            val names = workflow.workers.associate { it.id to it.effectiveDisplayName }
            appendLine("Name: ${workflow.name}")
            appendLine("Description: ${workflow.description.ifBlank { "none" }}")
            appendLine("Run start: ${describeRunStart(workflow.runStart, names)}")
            appendLine("Workers:")
            if (workflow.workers.isEmpty()) {
                appendLine("none")
            } else {
                workflow.workers.forEachIndexed { index, worker ->
                    val outputFolder = redactor.redact(worker.config.outputFolderName)
                    appendLine(
                        "${index + 1}. ${worker.effectiveDisplayName} " +
                            "id=${worker.id} type=${worker.workerTypeId} " +
                            "outputFolder=$outputFolder " +
                            "parameterKeys=${worker.config.parameters.keys.sorted().joinToString()}",
                    )
                }
            }
            appendLine("Port connections:")
            // Each connection prints as "from.outputPort -> to.inputPort", with either endpoint
            // shown by display name when the worker is known.
            val connections = workflow.effectiveConnections()
            if (connections.isEmpty()) {
                appendLine("none")
            } else {
                connections.forEach { connection ->
                    val from = names[connection.fromWorkerId] ?: connection.fromWorkerId
                    val to = names[connection.toWorkerId] ?: connection.toWorkerId
                    appendLine(
                        "- $from.${connection.fromOutputPortId} -> $to.${connection.toInputPortId}",
                    )
                }
            }
            appendLine("Input bindings:")
            if (workflow.inputBindings.isEmpty()) {
                appendLine("none")
            } else {
                workflow.inputBindings.forEach { binding ->
                    val worker = names[binding.workerId] ?: binding.workerId
                    // The binding's own description comes from describeBinding, which decides per
                    // binding kind how much detail to show.
                    appendLine("- $worker.${binding.inputPortId}: ${describeBinding(binding.binding)}")
                }
            }
            appendLine("Flow controls:")
            if (workflow.controls.isEmpty()) {
                appendLine("none")
            } else {
                workflow.controls.forEach { control ->
                    when (control) {
                        is WorkflowControl.Route -> {
                            // The label depends on how many paths carry a predicate: two paths
                            // with one predicate count 1 and print "Condition", while three paths
                            // with two predicates, or any paths with no predicates, print "Route".
                            val conditionCount = control.paths.count { it.predicate != null }
                            val kind = if (conditionCount == 1) "Condition" else "Route"
                            appendLine(
                                "- $kind ${redactText(control.name)} id=${control.id} " +
                                    "source=${describeDecisionSource(control.decisionSource, names)} " +
                                    "join=${control.matchingJoinId}",
                            )
                            control.paths.forEachIndexed { index, path ->
                                val outcome = if (path.terminal == RoutePathTerminal.CONNECTED) {
                                    "connect"
                                } else {
                                    "end successfully"
                                }
                                appendLine(
                                    "  ${index + 1}. ${redactText(path.label)} id=${path.id} $outcome",
                                )
                            }
                        }
                        is WorkflowControl.Join -> {
                            appendLine("- Join id=${control.id} route=${control.routeId}")
                        }
                    }
                }
            }
            appendLine("Control connections:")
            if (workflow.controlConnections.isEmpty()) {
                appendLine("none")
            } else {
                workflow.controlConnections.forEach { connection ->
                    val from = when (val from = connection.from) {
                        is ControlOutputRef.RoutePathOutput -> "route ${from.routeId} path ${from.pathId}"
                        is ControlOutputRef.JoinOutput -> "join ${from.joinId}"
                    }
                    val to = when (val to = connection.to) {
                        is WorkflowNodeRef.Worker -> names[to.workerId] ?: to.workerId
                        is WorkflowNodeRef.Control -> "control ${to.controlId}"
                    }
                    appendLine("- $from -> $to")
                }
            }
            appendLine("Exclusive input groups:")
            if (workflow.exclusiveInputGroups.isEmpty()) {
                appendLine("none")
            } else {
                workflow.exclusiveInputGroups.forEach { group ->
                    val target = names[group.targetWorkerId] ?: group.targetWorkerId
                    // Each alternative source is resolved through resolvePortLabel, so known
                    // workers show by name and unknown ones by id.
                    appendLine(
                        "- $target.${group.targetInputPortId} after route=${group.routeId} " +
                            "join=${group.joinId} alternatives=${group.sources.joinToString { names.resolvePortLabel(it) }}",
                    )
                }
            }
            appendLine("Canvas items:")
            if (workflow.canvasItems.isEmpty()) {
                appendLine("none")
            } else {
                // Items are counted per kind and sorted by the kind's enum name, so the output
                // order does not depend on item order. For example, three items of one kind and
                // one of another print two lines with counts 3 and 1, ordered by kind name.
                workflow.canvasItems.groupingBy { it.kind }.eachCount()
                    .toSortedMap(compareBy<CanvasItemKind> { it.name }).forEach { (kind, count) ->
                        appendLine("- ${kind.name.lowercase()}: $count")
                    }
            }
        }.trim()
    }

    /**
     * File and folder bindings list their redacted paths, but Mixed shows only file and folder
     * counts, together with its worker-output and pinned references.
     */
    private fun describeBinding(binding: InputBinding): String {
        return when (binding) {
            is InputBinding.UserFiles ->
                "user files count=${binding.paths.size} paths=${describePaths(binding.paths)}"
            is InputBinding.UserFolders ->
                "user folders count=${binding.paths.size} paths=${describePaths(binding.paths)}"
            is InputBinding.WorkerOutputs ->
                "worker outputs refs=${binding.refs.joinToString { it.formatPortRef() }}"
            is InputBinding.PinnedArtifacts ->
                "pinned artifacts refs=${binding.refs.joinToString { it.formatPinnedRef() }}"
            is InputBinding.Mixed ->
                "mixed sources files=${binding.userFiles.size} folders=${binding.userFolders.size} " +
                    "workerOutputs=${binding.workerOutputs.joinToString { it.formatPortRefShort() }} " +
                    "pinned=${binding.pinnedArtifacts.joinToString { it.formatPinnedRefShort() }}"
        }
    }

    private fun describePaths(paths: List<String>): String {
        // An empty list prints "none"; otherwise paths are redacted one by one and wrapped as "[a,
        // b]".
        if (paths.isEmpty()) return "none"
        return paths.joinToString(prefix = "[", postfix = "]") { redactText(it) }
    }

    /**
     * A worker-output source shows the worker by name when known, but a pinned artifact always
     * shows the raw worker id. A project path reveals only its lowercased kind, never the path.
     */
    private fun describeDecisionSource(
        source: RouteDecisionSource,
        names: Map<String, String>,
    ): String {
        return when (source) {
            is RouteDecisionSource.WorkerOutput -> {
                val worker = names[source.ref.workerId] ?: source.ref.workerId
                "worker output $worker.${source.ref.outputPortId}"
            }
            is RouteDecisionSource.PinnedArtifact -> {
                "retained artifact ${source.ref.workerId}.${source.ref.outputPortId}"
            }
            is RouteDecisionSource.ProjectPath -> {
                val kind = source.kind.name.lowercase()
                "project $kind (path redacted)"
            }
        }
    }

    private fun describeRunStart(
        runStart: RunStart,
        names: Map<String, String>,
    ): String {
        // When the start worker is known, both name and id are shown, as "worker start: Name
        // (id)"; otherwise only the id is printed.
        return when (runStart) {
            RunStart.WorkflowStart -> "workflow start"
            is RunStart.WorkerStart -> {
                val worker = names[runStart.workerId]
                if (worker == null) {
                    "worker start: ${runStart.workerId}"
                } else {
                    "worker start: $worker (${runStart.workerId})"
                }
            }
            is RunStart.ControlStart -> "route start: ${runStart.controlId}"
        }
    }

    /**
     * An extension on the name map, so alternatives can be labelled without passing the map in.
     */
    private fun Map<String, String>.resolvePortLabel(ref: OutputPortRef): String {
        val worker = this[ref.workerId] ?: ref.workerId
        return "$worker.${ref.outputPortId}"
    }

    private fun OutputPortRef.formatPortRef(): String {
        // Prints raw ids with no name lookup, for example worker "w1" and port "out" give
        // "w1.out".
        return "$workerId.$outputPortId"
    }

    private fun PinnedArtifactRef.formatPinnedRef(): String {
        // For run "r1", worker "w1", port "out" and manifest "m1" this yields "r1/w1.out#m1".
        return "$runId/$workerId.$outputPortId#$artifactManifestId"
    }

    /**
     * Used for Mixed bindings and gives the same "worker.port" text as formatPortRef.
     */
    private fun OutputPortRef.formatPortRefShort(): String {
        return "$workerId.$outputPortId"
    }

    /**
     * Used for Mixed bindings and gives the same "run/worker.port#manifest" text as
     * formatPinnedRef.
     */
    private fun PinnedArtifactRef.formatPinnedRefShort(): String {
        return "$runId/$workerId.$outputPortId#$artifactManifestId"
    }

    /**
     * Every piece of free text passes through this one point, so redaction behaviour is decided
     * only by the injected redactor.
     */
    private fun redactText(value: String): String = redactor.redact(value)
}
