package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerRunState
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.WorkflowValidationIssue
import com.quameren.desktop.domain.usecases.builder.IssueSeverity
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.workerplugin.sdk.domain.WorkerInputPort

import java.io.File

/**
 * Starts at the parent, so a folder named debug passed in itself is not matched. Returns the
 * nearest ancestor named exactly debug, or null at the root.
 */
private fun findDebugDirectory(outputFolder: String): String? {
    var f: File? = File(outputFolder).parentFile
    while (f != null) {
        if (f.name == "debug") return f.absolutePath
        f = f.parentFile
    }
    return null
}

/** Resolves the status shown on a node card. Run state wins over editor state. */
private fun resolveNodeStatus(
    workerId: String,
    manifest: WorkflowRunManifest?,
    isRunning: Boolean,
    runStates: Map<String, WorkerRunState>,
    editorStates: Map<String, EditorState>,
    disabled: Set<String>?,
    inputPorts: List<WorkerInputPort>,
    issues: List<WorkflowValidationIssue>,
    consumersOf: (String) -> Int,
    hasQuestionsRunning: Boolean,
): NodeStatus = when {
    // Once a manifest exists, only run state counts, and a worker with no run state shows PENDING.
    manifest != null -> runStates[workerId]?.status?.let { NodeStatus.fromRunStatus(it) } ?: NodeStatus.PENDING
    isRunning -> editorStates[workerId]?.workerStatus()?.let { NodeStatus.fromWorkerStatus(it) } ?: NodeStatus.PENDING
    disabled != null && workerId !in disabled -> NodeStatus.WILL_SKIP
    else -> deriveNodeStatus(inputPorts, issues, consumersOf, hasQuestionsRunning)
}

/** Errors sort ahead of warnings, ties are broken by the issue code's name. */
private fun summarizeIssues(issues: List<WorkflowValidationIssue>): IssueSummary? {
    // False sorts before true, so errors come first. All other severities tie and are ordered by
    // code name. An empty list gives null.
    val worst = issues.sortedWith(compareBy({ it.severity != IssueSeverity.ERROR }, { it.code.name })).firstOrNull() ?: return null
    // Any non-error severity is summarized as a warning.
    val level = if (worst.severity == IssueSeverity.ERROR) IssueLevel.ERROR else IssueLevel.WARNING
    return IssueSummary(level, worst.message)
}

/** The single worst status a node earns: blocker, then warning, then whether any required input is connected, then configuration. */
private fun deriveNodeStatus(inputPorts: List<WorkerInputPort>, issues: List<WorkflowValidationIssue>, consumersOf: (String) -> Int, hasQuestionsRunning: Boolean): NodeStatus = when {
    issues.any { it.severity == IssueSeverity.ERROR } -> NodeStatus.BLOCKED
    // Running questions force WARNING even when there are no warning issues.
    issues.any { it.severity == IssueSeverity.WARNING } || hasQuestionsRunning -> NodeStatus.WARNING
    inputPorts.none { it.required } -> NodeStatus.CONFIGURED
    // One connected required port is enough. With two required ports and only one consumed, the
    // node is CONFIGURED.
    inputPorts.count { it.required && consumersOf(it.id) > 0 } == 0 -> NodeStatus.NOT_CONNECTED
    else -> NodeStatus.CONFIGURED
}

/**
 * The parameter rows shown for a worker: the per-worker output folder first,
 * then the visible schema fields by order, then stored values the schema does
 * not describe, sorted by key and shown under their raw key.
 */
private fun buildParamRows(instance: WorkerInstance, fields: List<ParamField>): List<ParamRow> {
    val parameters = instance.config.parameters
    val outputFolder = ParamRow(
        key = "outputFolderName",
        title = "Output folder",
        value = instance.config.outputFolderName,
        description = "Folder name or pattern used for this worker's run outputs.",
    )
    val fromSchema = fields.filter { isFieldVisible(it, parameters) }
        .sortedBy { it.order }
        .map { field -> ParamRow(field.propertyName, field.displayName.ifBlank { field.propertyName }, describeValue(field, parameters[field.propertyName]), field.description, field.advanced) }
    // Built from all fields, not just visible ones, so values of hidden fields never reappear as
    // orphan rows.
    val schemaKeys = fields.map { it.propertyName }.toSet()
    val orphans = parameters.filterKeys { it !in schemaKeys }.toSortedMap().map { (key, value) -> ParamRow(key, key, formatValue(value)) }
    return listOf(outputFolder) + fromSchema + orphans
}

/** Applies the field's show-if and hide-if conditions to the stored values. */
private fun isFieldVisible(field: ParamField, values: Map<String, Any?>): Boolean {
    // A missing value compares as the empty string, so a condition on "" matches an absent
    // property.
    field.showIf?.let { if (values[it.property]?.toString().orEmpty() != it.equals) return false }
    field.hideIf?.let { if (values[it.property]?.toString().orEmpty() == it.equals) return false }
    return true
}

/**
 * The text a row shows for a field: passwords are masked, a stored value is
 * formatted, and otherwise the field's default is described.
 */
private fun describeValue(field: ParamField, value: Any?): String {
    if (field is ParamField.String && field.password) {
        // "(not set)" only when both the stored value and the default are blank. Otherwise the
        // value stays masked.
        return if (value?.toString().isNullOrBlank() && field.defaultValue.isBlank()) "(not set)" else "(hidden)"
    }
    // A stored blank string is formatted as "(empty)" rather than falling back to the default.
    if (value != null) return formatValue(value)
    return when (field) {
        is ParamField.String -> field.defaultValue.ifBlank { "(empty)" }
        is ParamField.Int -> field.defaultValue.toString()
        is ParamField.Float -> field.defaultValue.toString()
        is ParamField.Boolean -> if (field.defaultValue) field.trueLabel.ifBlank { "true" } else field.falseLabel.ifBlank { "false" }
        is ParamField.Enum -> field.defaultValue.ifBlank { field.options.firstOrNull().orEmpty() }.ifBlank { "(not set)" }
        is ParamField.List -> "(empty list)"
        is ParamField.InputReference -> "(not set)"
    }
}

/**
 * Only a blank result becomes "(empty)". An empty list renders "[]".
 */
private fun formatValue(value: Any): String = when (value) {
    is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]") { it.asText() }
    is Array<*> -> value.joinToString(prefix = "[", postfix = "]") { it.asText() }
    is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") { "${it.key.asText()}: ${it.value.asText()}" }
    else -> value.toString()
}.ifBlank { "(empty)" }
