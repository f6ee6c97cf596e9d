/*
 * Works out how a worker's contract changed between an earlier version and a new one, covering
 * parameters, input ports and output ports, and says whether callers must be rewired. Schemas come
 * either already loaded or from parsing two source texts. When parsing is used, a failed parse
 * ends the comparison early, and anything the parser cannot capture reliably is listed as a note.
 * Both paths end in `compare`, which turns each parameter or port into a map of JSON attribute
 * values, keyed by property name or port id, and diffs the two sides with `delta`. All results are
 * sorted, so the same pair of schemas always gives the same output.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.ui.screens.workerdesigner.WorkerPluginCodeParser
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal object IpekMcpContractDiff {
            /**
             * Stored as `basis` in the result to record whether the schemas came from parsed
             * source or were already loaded.
             */
            const val BasisSourceParser = "source_parser"

            const val BasisLoadedSchema = "loaded_schema"

            /**
             * No notes are passed here, so the result is always marked complete.
             */
            fun fromLoadedSchemas(
                        version: Int,
                        oldSchema: WorkerPluginSchema,
                        newSchema: WorkerPluginSchema,
            ): IpekMcpContractChanges =
                        compare(version, BasisLoadedSchema, oldSchema, newSchema, emptyList())

            /**
             * The `version` argument is only used for labelling, both in the failure message and
             * as `comparedToVersion`.
             */
            fun fromSources(
                        version: Int,
                        oldSource: String,
                        newSource: String,
            ): IpekMcpContractChanges {
                        val old = WorkerPluginCodeParser.parseWithDiagnostics(oldSource)
                        val new = WorkerPluginCodeParser.parseWithDiagnostics(newSource)
                        val oldSchema = old.schema
                        val newSchema = new.schema
                        // Both sides must parse before anything is compared. For example, with
                        // version 3 and both parses failing, the reason reads "The source of v3
                        // and the new version could not be read as a worker, so nothing was
                        // compared."
                        if (oldSchema == null || newSchema == null) {
                                    val missing = listOfNotNull(
                                                if (oldSchema == null) "v$version" else null,
                                                if (newSchema == null) "the new version" else null,
                                    )
                                    return IpekMcpContractChanges(
                                                comparedToVersion = version,
                                                basis = IpekMcpContractDiff.BasisSourceParser,
                                                complete = false,
                                                reason = "The source of ${missing.joinToString(" and ")} could not be read as a worker," +
                                                            " so nothing was compared.",
                                    )
                        }
                        // Each entry names something the source comparison may not reflect
                        // faithfully, and any entry makes the result incomplete. The annotation
                        // checks are plain substring searches over the raw text of either version,
                        // so a match anywhere in the text adds the note.
                        val notes = buildList {
                                    val sources = listOf(oldSource, newSource)
                                    if (sources.any { it.contains("@ListParam") }) add("@ListParam parameters")
                                    if (sources.any { it.contains("@InputReference") }) add("@InputReference parameters")
                                    // Enum parameters from both versions whose options list is
                                    // empty are collected by property name and deduplicated, so a
                                    // parameter present in both is named once.
                                    val enumClassOptions =
                                                (oldSchema.paramFields + newSchema.paramFields)
                                                            .filterIsInstance<ParamField.Enum>()
                                                            .filter { it.options.isEmpty() }
                                                            .map { it.propertyName }
                                                            .distinct()
                                    if (enumClassOptions.isNotEmpty()) {
                                                add(
                                                            "enum options of ${enumClassOptions.joinToString()} " +
                                                                        "(declared by an enum class, not an options list)",
                                                )
                                    }
                                    // Parser diagnostics from both sides are shown as
                                    // "annotation.parameter" and deduplicated.
                                    val unknown = (old.diagnostics + new.diagnostics)
                                                .map { "${it.annotation}.${it.parameter}" }
                                                .distinct()
                                    if (unknown.isNotEmpty()) {
                                                add("unresolved annotation values: ${unknown.joinToString()}")
                                    }
                        }
                        return compare(version, BasisSourceParser, oldSchema, newSchema, notes)
            }

            private fun compare(
                        oldVersion: Int,
                        basis: String,
                        old: WorkerPluginSchema,
                        new: WorkerPluginSchema,
                        notes: List<String>,
            ): IpekMcpContractChanges {
                        // `associate` keeps the last entry when two fields share a name, so
                        // duplicate names or ids are compared as a single entry.
                        val params = delta(
                                    old.paramFields.associate { it.propertyName to it.attributes() },
                                    new.paramFields.associate { it.propertyName to it.attributes() },
                        )
                        val inputs = delta(
                                    old.inputPorts.associate { it.id to it.attributes() },
                                    new.inputPorts.associate { it.id to it.attributes() },
                        )
                        val outputs = delta(
                                    old.outputPorts.associate { it.id to it.attributes() },
                                    new.outputPorts.associate { it.id to it.attributes() },
                        )
                        // Only parameters that are newly added and required set the rewiring flag.
                        // A parameter that already existed and becomes required appears only under
                        // `changed`, and parameter removals or changes never set it.
                        val introducedRequiredParam = new.paramFields.any {
                                    it.propertyName in params.added && it.isRequired()
                        }
                        // A newly added input port counts when it is always required or
                        // conditionally required through `requiredWhen`.
                        val introducedRequiredInput = new.inputPorts.any {
                                    it.id in inputs.added && (it.required || it.requiredWhen != null)
                        }
                        // Any removed or changed input or output port forces rewiring. For
                        // example, an output port "x" missing from the new schema gives `rewiring
                        // = "required"`, while only newly added optional ports give
                        // "none_detected".
                        val requiresNewVersion = listOf(inputs, outputs)
                                    .any { it.removed.isNotEmpty() || it.changed.isNotEmpty() } ||
                                    introducedRequiredParam ||
                                    introducedRequiredInput
                        return IpekMcpContractChanges(
                                    comparedToVersion = oldVersion,
                                    basis = basis,
                                    complete = notes.isEmpty(),
                                    notCompared = notes,
                                    parameters = params,
                                    inputPorts = inputs,
                                    outputPorts = outputs,
                                    rewiring = if (requiresNewVersion) "required" else "none_detected",
                        )
            }

            /**
             * Added and removed come from key-set differences. `changed` holds one entry per
             * differing attribute of each key present on both sides, ordered by key and then by
             * first appearance of the attribute.
             */
            private fun delta(
                        old: Map<String, Map<String, JsonElement>>,
                        new: Map<String, Map<String, JsonElement>>,
            ): IpekMcpContractDelta = IpekMcpContractDelta(
                        added = (new.keys - old.keys).sorted(),
                        removed = (old.keys - new.keys).sorted(),
                        changed = (old.keys intersect new.keys)
                                    .sorted()
                                    .flatMap { key ->
                                                val oldAttributes = old.getValue(key)
                                                val newAttributes = new.getValue(key)
                                                (oldAttributes.keys + newAttributes.keys).distinct().mapNotNull { attribute ->
                                                            val oldValue = oldAttributes[attribute] ?: JsonNull
                                                            val newValue = newAttributes[attribute] ?: JsonNull
                                                            if (oldValue == newValue) {
                                                                        null
                                                            } else {
                                                                        IpekMcpContractFieldChange(key, attribute, oldValue, newValue)
                                                            }
                                                }
                                    },
            )

            /**
             * Only String and InputReference parameters have a required flag. Every other kind
             * reports false.
             */
            private fun ParamField.isRequired(): Boolean = when (this) {
                        is ParamField.String -> required
                        is ParamField.InputReference -> required
                        else -> false
            }

            private fun ParamField.attributes(): Map<String, JsonElement> {
                        // The insertion order (type, required, then kind-specific keys) sets the
                        // order in which changed attributes are reported.
                        val attributes = linkedMapOf<String, JsonElement>(
                                    "type" to JsonPrimitive(this::class.simpleName.orEmpty().lowercase()),
                                    "required" to JsonPrimitive(isRequired()),
                        )
                        when (this) {
                                    is ParamField.String -> {
                                                // For password fields the default is replaced by
                                                // null, so its value never appears in the output and
                                                // changes to it are not reported.
                                                attributes["default"] =
                                                            if (password) JsonNull else JsonPrimitive(defaultValue)
                                    }
                                    is ParamField.Int -> attributes["default"] = JsonPrimitive(defaultValue)
                                    is ParamField.Float -> attributes["default"] = JsonPrimitive(defaultValue)
                                    is ParamField.Boolean -> attributes["default"] = JsonPrimitive(defaultValue)
                                    is ParamField.Enum -> {
                                                attributes["default"] = JsonPrimitive(defaultValue)
                                                // When no options list is given, the constant names
                                                // of `enumClass` are used instead. If that class has
                                                // no constants, `orEmpty` turns null into an empty
                                                // list.
                                                val options = options.ifEmpty {
                                                            enumClass.enumConstants.orEmpty().filterIsInstance<Enum<*>>().map { it.name }
                                                }
                                                attributes["options"] = JsonArray(options.map(::JsonPrimitive))
                                    }
                                    is ParamField.InputReference -> Unit
                                    is ParamField.List -> Unit
                        }
                        return attributes
            }

            /**
             * Every port kind yields the same key set, so a port can only differ in attribute
             * values, never in which attributes it has.
             */
            private fun WorkerInputPort.attributes(): Map<String, JsonElement> = mapOf(
                        "kind" to JsonPrimitive(kind.name),
                        "cardinality" to JsonPrimitive(cardinality.name),
                        "required" to JsonPrimitive(required),
                        "requiredWhen" to (requiredWhen?.let {
                                    // The condition is reduced to "parameter=value" text, so any
                                    // change to either part counts as one change of
                                    // `requiredWhen`.
                                    JsonPrimitive("${it.parameter}=${it.equals}")
                        } ?: JsonNull),
                        "acceptedFormats" to JsonArray(acceptedFormats.map { JsonPrimitive(it.id) }.sortedBy {
                                    it.content
                        }),
                        "allowedSources" to JsonArray(allowedSources.map { JsonPrimitive(it.name) }.sortedBy {
                                    it.content
                        }),
            )

            /**
             * Output ports are compared on kind, cardinality, required flag, sorted formats and
             * path. Any difference among these forces rewiring.
             */
            private fun WorkerOutputPort.attributes(): Map<String, JsonElement> = mapOf(
                        "kind" to JsonPrimitive(kind.name),
                        "cardinality" to JsonPrimitive(cardinality.name),
                        "required" to JsonPrimitive(required),
                        "producedFormats" to JsonArray(producedFormats.map { JsonPrimitive(it.id) }.sortedBy {
                                    it.content
                        }),
                        "path" to JsonPrimitive(path),
            )
}
