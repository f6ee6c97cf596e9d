/*
 * Renders a worker type as indented plain-text documentation. describeWorker writes a header line
 * and a description, then, when a schema is present, sections for category, input ports,
 * parameters sorted by order, output folders, output ports and UI operations, handing each entry
 * to a private formatter. Blank descriptions and paths get fallback text, and empty sections print
 * "none". The whole result is trimmed.
 */
package com.quameren.desktop.assistant

import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.InputSourceKind
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort

class WorkerPluginDocs {

    /**
     * Worker lines are indented two spaces and section items four. The final trim removes the
     * trailing newline left by the last appendLine.
     */
    fun describeWorker(workerType: WorkerType): String = buildString {
        append("- ${workerType.displayName} (${workerType.id})").appendLine()
        append("  Description: ${workerType.description.ifBlank { "No description provided." }}").appendLine()
        val schema = workerType.schema
        if (schema == null) {
            append("  AI docs: no schema metadata available.").appendLine()
            // Without a schema, only the header, the description and this note are produced. The
            // labeled return leaves the builder lambda, so trim still runs.
            return@buildString
        }

        append("  Category: ${schema.metadata.category}").appendLine()
        append("  Input ports:").appendLine()
        schema.effectiveInputPorts().let { inputPorts ->
            if (inputPorts.isEmpty()) {
                append("    none").appendLine()
            } else {
                inputPorts.forEach { port ->
                    append("    - ${describeInputPort(port)}").appendLine()
                }
            }
        }
        append("  Parameters:").appendLine()
        if (schema.paramFields.isEmpty()) {
            append("    none").appendLine()
        } else {
            // sortedWith builds a new list in ascending order. Because the sort is stable, fields
            // that share an order keep their declared sequence.
            schema.paramFields.sortedWith(ParamOrderComparator()).forEach { field ->
                append("    - ${describeParam(field)}").appendLine()
            }
        }
        append("  Output folders:").appendLine()
        if (schema.outputFields.isEmpty()) {
            append("    none declared").appendLine()
        } else {
            // An output with a blank subfolderPattern is shown as writing into the worker output
            // folder itself.
            schema.outputFields.forEach { output ->
                append(
                    "    - ${output.displayName} (${output.propertyName}): ${output.description}; " +
                        "subfolder=${output.subfolderPattern.ifBlank { "worker output folder" }}"
                ).appendLine()
            }
        }
        append("  Output ports:").appendLine()
        schema.effectiveOutputPorts().let { outputPorts ->
            if (outputPorts.isEmpty()) {
                append("    none").appendLine()
            } else {
                outputPorts.forEach { port ->
                    append("    - ${describeOutputPort(port)}").appendLine()
                }
            }
        }
        append("  UI operations:").appendLine()
        if (schema.uiOperations.isEmpty()) {
            append("    none").appendLine()
        } else {
            schema.uiOperations.forEach { operation ->
                append(
                    "    - ${operation.label} (${operation.id}): ${operation.description}; " +
                        "trigger=${operation.trigger}"
                ).appendLine()
            }
        }
    }.trim()

    private fun describeParam(field: ParamField): String {
        // As a when expression with no else branch, it must cover every ParamField subtype, so a
        // new subtype needs its own case here.
        val typeName = when (field) {
            is ParamField.Boolean -> "boolean"
            is ParamField.Enum -> "enum"
            is ParamField.Float -> "float"
            is ParamField.InputReference -> "input-reference"
            is ParamField.Int -> "integer"
            is ParamField.List -> "list"
            is ParamField.String -> "string"
        }
        val desc = field.description.ifBlank { "No description provided." }
        // For example, an advanced Int field with displayName Size and propertyName size gives
        // "Size (size, integer): <desc> [advanced]".
        return "${field.displayName} (${field.propertyName}, $typeName): $desc${if (field.advanced) " [advanced]" else ""}"
    }

    private fun describeInputPort(port: WorkerInputPort): String {
        val kind = port.kind.name.lowercase()
        val cardinality = port.cardinality.name.lowercase()
        val formats = joinFormatIds(port.acceptedFormats)
        val sources = describeSourceKinds(port.allowedSources)
        // Enum names are lowercased to form kind/cardinality. A null description adds nothing;
        // otherwise it follows a semicolon.
        return "${port.label} (${port.id}): $kind/$cardinality, required=${port.required}, formats=$formats, sources=$sources" +
            port.description?.let { description -> "; $description" }.orEmpty()
    }

    private fun describeOutputPort(port: WorkerOutputPort): String {
        val kind = port.kind.name.lowercase()
        val cardinality = port.cardinality.name.lowercase()
        val formats = joinFormatIds(port.producedFormats)
        // A blank path means the port writes to the worker output folder itself.
        val path = port.path.ifBlank { "worker output folder" }
        return "${port.label} (${port.id}): $kind/$cardinality, formats=$formats, path=$path" +
            port.description?.let { description -> "; $description" }.orEmpty()
    }

    // Falls back to a wildcard when no non-blank format id is declared.
    private fun joinFormatIds(formats: List<ArtifactFormat>): String {
        val ids = formats.map(ArtifactFormat::id).filter { it.isNotBlank() }
        return (if (ids.isEmpty()) listOf("*/*") else ids).joinToString()
    }

    private fun describeSourceKinds(kinds: Set<InputSourceKind>): String {
        // An empty set prints as none instead of an empty string.
        if (kinds.isEmpty()) return "none"
        // Labels follow the set's iteration order.
        return kinds.joinToString { kind -> sourceKindLabel(kind) }
    }

    private fun sourceKindLabel(kind: InputSourceKind): String = kind.name.lowercase()

    private class ParamOrderComparator : Comparator<ParamField> {
        // Parameters are ordered by ascending order; equal values compare as 0.
        override fun compare(left: ParamField, right: ParamField): Int = compareValues(left.order, right.order)
    }
}
