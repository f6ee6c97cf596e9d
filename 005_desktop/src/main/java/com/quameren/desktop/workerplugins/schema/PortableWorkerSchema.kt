/*
 * Converts worker plugin schemas to and from a serializable portable form. Exporting goes through
 * toPortable, which copies metadata, output fields and parameter fields into Portable types and
 * passes the ports through unchanged. Importing goes through toPreviewSchema, which rebuilds a
 * WorkerPluginSchema from that data. Enum parameters are the one lossy case: export stores only
 * the option names, and import sets PLACEHOLDER_ENUM_CLASS in place of the real class. List
 * parameters recurse into their item fields in both directions.
 */
package com.quameren.desktop.workerplugins.schema

import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import kotlinx.serialization.Serializable

/**
 * Only metadata is required when decoding; the four lists fall back to empty when absent. The port
 * lists hold the SDK port types directly, so those types need serializers too.
 */
@Serializable
data class PortableWorkerSchema(
    val metadata: PortableMetadata,
    val outputFields: List<PortableOutputField> = emptyList(),
    val paramFields: List<PortableParamField> = emptyList(),
    val inputPorts: List<WorkerInputPort> = emptyList(),
    val outputPorts: List<WorkerOutputPort> = emptyList(),
)

// Stand-in enum class for preview schemas; the portable form carries only the option names.
private val PLACEHOLDER_ENUM_CLASS: Class<*> = String::class.java

/**
 * Uses map, so field order is kept and matches the order in the source schema. The port lists are
 * assigned as they are, not converted.
 */
fun WorkerPluginSchema.toPortable(): PortableWorkerSchema = PortableWorkerSchema(
    metadata = metadata.toPortable(),
    outputFields = outputFields.map { it.toPortable() },
    paramFields = paramFields.map { it.toPortable() },
    inputPorts = inputPorts,
    outputPorts = outputPorts,
)

/**
 * Copies field by field. A property added to WorkerPluginMetadata must be added here and in
 * PortableMetadata.toSchema, or it is dropped on a round trip.
 */
private fun WorkerPluginMetadata.toPortable() = PortableMetadata(
    id = id,
    name = name,
    description = description,
    icon = icon,
    color = color,
    category = category,
    usesDatastore = usesDatastore,
)

/**
 * Copies the four output-field properties one to one; PortableOutputField.toSchema copies the same
 * four back.
 */
private fun OutputField.toPortable() = PortableOutputField(
    propertyName = propertyName,
    displayName = displayName,
    description = description,
    subfolderPattern = subfolderPattern,
)

/**
 * A conditional is just a property name and the value it is compared to; both are copied
 * unchanged.
 */
private fun ConditionalDisplay.toPortable() = PortableConditional(
    property = property,
    equals = equals,
)

/**
 * Every branch copies the shared group, showIf, hideIf, advanced and order values, and a null
 * condition stays null through ?. calls. Only Enum and List do more than copy: Enum works out its
 * option names, and List converts each item field with this same function.
 */
fun ParamField.toPortable(): PortableParamField = when (this) {
    is ParamField.String ->
        PortableParamField.StringParam(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            multiline = multiline,
            placeholder = placeholder,
            password = password,
            required = required,
            group = group,
            showIf = showIf?.toPortable(),
            hideIf = hideIf?.toPortable(),
            advanced = advanced,
            order = order,
        )

    is ParamField.Int ->
        PortableParamField.IntParam(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            min = min,
            max = max,
            minFrom = minFrom,
            maxFrom = maxFrom,
            step = step,
            group = group,
            showIf = showIf?.toPortable(),
            hideIf = hideIf?.toPortable(),
            advanced = advanced,
            order = order,
        )

    is ParamField.Float ->
        PortableParamField.FloatParam(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            min = min,
            max = max,
            step = step,
            decimals = decimals,
            group = group,
            showIf = showIf?.toPortable(),
            hideIf = hideIf?.toPortable(),
            advanced = advanced,
            order = order,
        )

    is ParamField.Boolean ->
        PortableParamField.BoolParam(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            trueLabel = trueLabel,
            falseLabel = falseLabel,
            group = group,
            showIf = showIf?.toPortable(),
            hideIf = hideIf?.toPortable(),
            advanced = advanced,
            order = order,
        )

    is ParamField.Enum ->
        PortableParamField.EnumParam(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            options = this.resolvedOptions(),
            group = group,
            showIf = showIf?.toPortable(),
            hideIf = hideIf?.toPortable(),
            advanced = advanced,
            order = order,
        )

    is ParamField.List ->
        PortableParamField.ListParam(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            minItems = minItems,
            maxItems = maxItems,
            addButtonLabel = addButtonLabel,
            itemFields = itemFields.map { it.toPortable() },
            group = group,
            showIf = showIf?.toPortable(),
            hideIf = hideIf?.toPortable(),
            advanced = advanced,
            order = order,
        )

    is ParamField.InputReference ->
        PortableParamField.InputRefParam(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            required = required,
            acceptedWorkerTypes = acceptedWorkerTypes,
            group = group,
            showIf = showIf?.toPortable(),
            hideIf = hideIf?.toPortable(),
            advanced = advanced,
            order = order,
        )
}

/**
 * Produces the option names a portable enum parameter will carry. The field's own options list
 * wins when it is non-empty. Otherwise the names come from reflecting on enumClass, and the result
 * is empty when that yields nothing.
 */
private fun ParamField.Enum.resolvedOptions(): List<String> {
    // Explicit options are returned even if they differ from enumClass's constants. This keeps a
    // field rebuilt by toPreviewSchema exportable again, because its enumClass is
    // PLACEHOLDER_ENUM_CLASS and cannot supply names.
    if (options.isNotEmpty()) return options
    // Any exception thrown while reflecting falls back to an empty list instead of failing the
    // whole export.
    return runCatching {
        // enumConstants is null for a class that is not an enum. For example, String::class.java
        // with empty options gives null, and the result is emptyList(). Constants that are not
        // Enum instances fall back to toString().
        enumClass.enumConstants?.map { (it as? Enum<*>)?.name ?: it.toString() }
            ?: emptyList()
    }.getOrDefault(emptyList())
}

/**
 * Inverse of toPortable. The unnamed fourth argument is always an empty list, since the portable
 * form has nothing to fill it with. Enum fields come back holding PLACEHOLDER_ENUM_CLASS, so the
 * result describes the fields but has no real enum types behind them.
 */
fun PortableWorkerSchema.toPreviewSchema(): WorkerPluginSchema = WorkerPluginSchema(
    metadata = metadata.toSchema(),
    outputFields = outputFields.map { it.toSchema() },
    paramFields = paramFields.map { it.toSchema() },
    emptyList(),
    inputPorts = inputPorts,
    outputPorts = outputPorts,
)

/**
 * Field-by-field mirror of WorkerPluginMetadata.toPortable. Keep both sides in step when metadata
 * changes.
 */
private fun PortableMetadata.toSchema() = WorkerPluginMetadata(
    id = id,
    name = name,
    description = description,
    icon = icon,
    color = color,
    category = category,
    usesDatastore = usesDatastore,
)

/**
 * Mirror of OutputField.toPortable; subfolderPattern passes through unchanged.
 */
private fun PortableOutputField.toSchema() = OutputField(
    propertyName = propertyName,
    displayName = displayName,
    description = description,
    subfolderPattern = subfolderPattern,
)

/**
 * Mirror of ConditionalDisplay.toPortable, used for both showIf and hideIf.
 */
private fun PortableConditional.toSchema() = ConditionalDisplay(
    property = property,
    equals = equals,
)

/**
 * Branch for branch, the inverse of ParamField.toPortable, copying the same properties back.
 * EnumParam gets PLACEHOLDER_ENUM_CLASS together with the stored option names, so its options list
 * is its only source of choices. ListParam rebuilds its item fields by recursion.
 */
fun PortableParamField.toSchema(): ParamField = when (this) {
    is PortableParamField.StringParam ->
        ParamField.String(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            multiline = multiline,
            placeholder = placeholder,
            password = password,
            required = required,
            group = group,
            showIf = showIf?.toSchema(),
            hideIf = hideIf?.toSchema(),
            advanced = advanced,
            order = order,
        )

    is PortableParamField.IntParam ->
        ParamField.Int(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            min = min,
            max = max,
            minFrom = minFrom,
            maxFrom = maxFrom,
            step = step,
            group = group,
            showIf = showIf?.toSchema(),
            hideIf = hideIf?.toSchema(),
            advanced = advanced,
            order = order,
        )

    is PortableParamField.FloatParam ->
        ParamField.Float(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            min = min,
            max = max,
            step = step,
            decimals = decimals,
            group = group,
            showIf = showIf?.toSchema(),
            hideIf = hideIf?.toSchema(),
            advanced = advanced,
            order = order,
        )

    is PortableParamField.BoolParam ->
        ParamField.Boolean(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            defaultValue = defaultValue,
            trueLabel = trueLabel,
            falseLabel = falseLabel,
            group = group,
            showIf = showIf?.toSchema(),
            hideIf = hideIf?.toSchema(),
            advanced = advanced,
            order = order,
        )

    is PortableParamField.EnumParam ->
        ParamField.Enum(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            enumClass = PLACEHOLDER_ENUM_CLASS,
            defaultValue = defaultValue,
            options = options,
            group = group,
            showIf = showIf?.toSchema(),
            hideIf = hideIf?.toSchema(),
            advanced = advanced,
            order = order,
        )

    is PortableParamField.ListParam ->
        ParamField.List(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            minItems = minItems,
            maxItems = maxItems,
            addButtonLabel = addButtonLabel,
            itemFields = itemFields.map { it.toSchema() },
            group = group,
            showIf = showIf?.toSchema(),
            hideIf = hideIf?.toSchema(),
            advanced = advanced,
            order = order,
        )

    is PortableParamField.InputRefParam ->
        ParamField.InputReference(
            propertyName = propertyName,
            displayName = displayName,
            description = description,
            required = required,
            acceptedWorkerTypes = acceptedWorkerTypes,
            group = group,
            showIf = showIf?.toSchema(),
            hideIf = hideIf?.toSchema(),
            advanced = advanced,
            order = order,
        )
}
