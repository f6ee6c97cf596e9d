/*
 * Builds a WorkerPluginSchema for a WorkerExecutor class by reading annotations through Kotlin
 * reflection. Class-level @WorkerPlugin supplies metadata, and repeated @WorkerInput/@WorkerOutput
 * annotations supply ports. Annotated member properties supply output folders and typed parameter
 * fields, and annotated member functions supply UI operations. extract is the only public entry
 * point, and the class keeps no state between calls. Parameters are collected and sorted first,
 * because input ports are then checked against their property names. Any problem surfaces as an
 * IllegalArgumentException, and no partial schema is returned.
 */
package com.quameren.desktop.workerplugins.schema

import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.annotations.Advanced
import com.quameren.workerplugin.sdk.annotations.BooleanParam
import com.quameren.workerplugin.sdk.annotations.EnumParam
import com.quameren.workerplugin.sdk.annotations.FloatParam
import com.quameren.workerplugin.sdk.annotations.Group
import com.quameren.workerplugin.sdk.annotations.HideIf
import com.quameren.workerplugin.sdk.annotations.InputReference
import com.quameren.workerplugin.sdk.annotations.IntParam
import com.quameren.workerplugin.sdk.annotations.ListParam
import com.quameren.workerplugin.sdk.annotations.OperationParam
import com.quameren.workerplugin.sdk.annotations.OutputFolder
import com.quameren.workerplugin.sdk.annotations.ShowIf
import com.quameren.workerplugin.sdk.annotations.StringParam
import com.quameren.workerplugin.sdk.annotations.UIOperation
import com.quameren.workerplugin.sdk.annotations.WorkerInput
import com.quameren.workerplugin.sdk.annotations.WorkerOutput
import com.quameren.workerplugin.sdk.annotations.WorkerPlugin
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputRequirementCondition
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import kotlin.reflect.KClass
import kotlin.reflect.full.findAnnotations
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties

/**
 * Extracts declarative schema from worker plugin classes using reflection.
 *
 * This extractor reads Kotlin annotations from plugin classes and converts them
 * into structured schema metadata.
 */
class WorkerPluginSchemaExtractor {
    /**
     * Extract complete schema from a worker plugin class.
     *
     * @param workerClass The KClass of the WorkerExecutor implementation
     * @return Complete schema with metadata, parameters, output fields, and UI operations
     * @throws IllegalArgumentException if the class doesn't have @WorkerPlugin annotation
     */
    fun extract(workerClass: KClass<out WorkerExecutor>): WorkerPluginSchema {
        // Only the first @WorkerPlugin annotation is used. When none is present, the throw happens
        // before any property or function is inspected.
        val workerAnnotation = workerClass.annotations
            .filterIsInstance<WorkerPlugin>()
            .firstOrNull()
            ?: throw IllegalArgumentException("Plugin class must have @WorkerPlugin annotation")

        // Annotation values are copied as they are, with no defaulting or validation at this
        // point.
        val metadata = WorkerPluginMetadata(
            id = workerAnnotation.id,
            name = workerAnnotation.name,
            description = workerAnnotation.description,
            icon = workerAnnotation.icon,
            color = workerAnnotation.color,
            category = workerAnnotation.category,
            usesDatastore = workerAnnotation.usesDatastore
        )

        // Extract parameters and output fields from properties
        val outputFields = mutableListOf<OutputField>()
        // Fields are appended in memberProperties iteration order and sorted only after the loop.
        // A property carrying several parameter annotations, for example both @StringParam and
        // @IntParam, produces one field per annotation, and all of them share the same
        // propertyName.
        val parameters = mutableListOf<ParamField>()

        // memberProperties also yields inherited properties. The @OutputFolder check and the
        // parameter checks are independent, so one property can appear both as an output field and
        // as a parameter.
        workerClass.memberProperties.forEach { prop ->
            // Check for output folder fields
            prop.annotations.filterIsInstance<OutputFolder>().firstOrNull()?.let { outputFolder ->
                outputFields.add(
                    OutputField(
                        propertyName = prop.name,
                        displayName = outputFolder.name,
                        description = outputFolder.description,
                        subfolderPattern = outputFolder.subfolderPattern
                    )
                )
            }

            // Extract metadata that applies to all parameter types
            val groupName = prop.annotations.filterIsInstance<Group>().firstOrNull()?.name

            // @ShowIf and @HideIf may both be present, and both are passed through unchanged.
            // Nothing here checks that the referenced property names an existing parameter, unlike
            // requiredWhen on input ports.
            val showIfAnnotation = prop.annotations.filterIsInstance<ShowIf>().firstOrNull()
            val showIf = showIfAnnotation?.let {
                // The same ConditionalDisplay instance is shared by every parameter field created
                // for this property.
                ConditionalDisplay(property = it.property, equals = it.equals)
            }

            val hideIfAnnotation = prop.annotations.filterIsInstance<HideIf>().firstOrNull()
            val hideIf = hideIfAnnotation?.let {
                ConditionalDisplay(property = it.property, equals = it.equals)
            }

            // Only @Advanced(defaultVisible = false) marks the field advanced. With defaultVisible
            // = true the result is false, the same as having no annotation at all.
            val isAdvanced = prop.annotations.filterIsInstance<Advanced>().firstOrNull()?.let {
                !it.defaultVisible
            } ?: false

            // Check for various parameter types
            // String parameters
            prop.annotations.filterIsInstance<StringParam>().firstOrNull()?.let { annotation ->
                parameters.add(
                    ParamField.String(
                        propertyName = prop.name,
                        displayName = annotation.name,
                        description = annotation.description,
                        defaultValue = annotation.defaultValue,
                        multiline = annotation.multiline,
                        placeholder = annotation.placeholder,
                        password = annotation.password,
                        required = annotation.required,
                        group = groupName,
                        showIf = showIf,
                        hideIf = hideIf,
                        advanced = isAdvanced,
                        order = annotation.order
                    )
                )
            }

            // Integer parameters
            prop.annotations.filterIsInstance<IntParam>().firstOrNull()?.let { annotation ->
                val (minValue, minProperty) = parseConstraint(annotation.min)
                // Min and max are parsed independently. For example, min = "1" with max = "width"
                // gives min = 1, minFrom = null, max = null and maxFrom = "width". Either bound
                // can therefore be a literal or a reference to another property.
                val (maxValue, maxProperty) = parseConstraint(annotation.max)

                // Exactly one of min and minFrom can be non-null, and the same holds for max and
                // maxFrom; both are null when the annotation string is empty.
                parameters.add(
                    ParamField.Int(
                        propertyName = prop.name,
                        displayName = annotation.name,
                        description = annotation.description,
                        defaultValue = annotation.defaultValue,
                        min = minValue,
                        max = maxValue,
                        minFrom = minProperty,
                        maxFrom = maxProperty,
                        step = annotation.step,
                        group = groupName,
                        showIf = showIf,
                        hideIf = hideIf,
                        advanced = isAdvanced,
                        order = annotation.order
                    )
                )
            }

            // Float parameters
            prop.annotations.filterIsInstance<FloatParam>().firstOrNull()?.let { annotation ->
                parameters.add(
                    ParamField.Float(
                        propertyName = prop.name,
                        displayName = annotation.name,
                        description = annotation.description,
                        defaultValue = annotation.defaultValue,
                        min = annotation.min,
                        max = annotation.max,
                        step = annotation.step,
                        decimals = annotation.decimals,
                        group = groupName,
                        showIf = showIf,
                        hideIf = hideIf,
                        advanced = isAdvanced,
                        order = annotation.order
                    )
                )
            }

            // Boolean parameters
            prop.annotations.filterIsInstance<BooleanParam>().firstOrNull()?.let { annotation ->
                parameters.add(
                    ParamField.Boolean(
                        propertyName = prop.name,
                        displayName = annotation.name,
                        description = annotation.description,
                        defaultValue = annotation.defaultValue,
                        trueLabel = annotation.trueLabel,
                        falseLabel = annotation.falseLabel,
                        group = groupName,
                        showIf = showIf,
                        hideIf = hideIf,
                        advanced = isAdvanced,
                        order = annotation.order
                    )
                )
            }

            // Enum parameters
            prop.annotations.filterIsInstance<EnumParam>().firstOrNull()?.let { annotation ->
                val returnType = prop.returnType.classifier as? KClass<*>
                // The cast gives null when the property's classifier is not a KClass, such as a
                // generic type parameter. Any concrete class passes this check.
                if (returnType == null) {
                    throw IllegalArgumentException(
                        "Property ${prop.name} with @EnumParam must be an enum type"
                    )
                }
                // The classifier ignores nullability, so a property of type Mode? resolves to the
                // same Java class as Mode.
                val javaClass = returnType.java
                // The default value and the allowed options come from the annotation as given. The
                // option array is copied into a list, and neither is checked against enumClass
                // here.
                parameters.add(
                    ParamField.Enum(
                        propertyName = prop.name,
                        displayName = annotation.name,
                        description = annotation.description,
                        enumClass = javaClass,
                        defaultValue = annotation.defaultValue,
                        options = annotation.options.toList(),
                        group = groupName,
                        showIf = showIf,
                        hideIf = hideIf,
                        advanced = isAdvanced,
                        order = annotation.order
                    )
                )
            }

            // List parameters
            prop.annotations.filterIsInstance<ListParam>().firstOrNull()?.let { annotation ->
                parameters.add(
                    ParamField.List(
                        propertyName = prop.name,
                        displayName = annotation.name,
                        description = annotation.description,
                        minItems = annotation.minItems,
                        maxItems = annotation.maxItems,
                        addButtonLabel = annotation.addButtonLabel,
                        itemFields = emptyList(),
                        group = groupName,
                        showIf = showIf,
                        hideIf = hideIf,
                        advanced = isAdvanced,
                        order = annotation.order
                    )
                )
            }

            // Input reference parameters
            prop.annotations.filterIsInstance<InputReference>().firstOrNull()?.let { annotation ->
                parameters.add(
                    ParamField.InputReference(
                        propertyName = prop.name,
                        displayName = annotation.name,
                        description = annotation.description,
                        required = annotation.required,
                        acceptedWorkerTypes = annotation.acceptedWorkerTypes.toList(),
                        group = groupName,
                        showIf = showIf,
                        hideIf = hideIf,
                        advanced = isAdvanced,
                        order = annotation.order
                    )
                )
            }
        }

        // Sort parameters by order, then by display name
        val sortedParameters = parameters.sortedWith(
            compareBy<ParamField> { it.order }.thenBy { it.displayName }
        )

        // Extract UI operations
        val uiOperations = extractUIOperations(workerClass)
        // Ports come from class-level annotations, so they do not depend on the property loop.
        // They are read here because validation needs them together with the sorted parameters.
        val inputPorts = extractInputPorts(workerClass)
        val outputPorts = extractOutputPorts(workerClass)
        // This step must run after every parameter has been collected. A port that references a
        // missing parameter aborts extraction before any schema is built.
        validateInputRequirementParameters(
            inputPorts = inputPorts,
            paramFields = sortedParameters
        )

        // Output fields stay in property iteration order and, unlike parameters, are not sorted.
        return WorkerPluginSchema(
            metadata = metadata,
            outputFields = outputFields,
            paramFields = sortedParameters,
            uiOperations = uiOperations,
            inputPorts = inputPorts,
            outputPorts = outputPorts
        )
    }

    /**
     * Parse constraint string (could be static value or property reference).
     */
    private fun parseConstraint(value: String): Pair<Int?, String?> {
        // An empty annotation string means there is no bound in either form.
        if (value.isEmpty()) return Pair(null, null)
        // toIntOrNull accepts signed decimal text only. "-5" becomes the number -5, but " 5" with
        // a space, or "3000000000", which is beyond Int range, fall through and are treated as
        // property names.
        val intValue = value.toIntOrNull()
        return if (intValue != null) {
            Pair(intValue, null)
        } else {
            // Any text that is not an integer is kept verbatim as the name of the property that
            // supplies the bound, for example "maxWidth".
            Pair(null, value)
        }
    }

    private fun validateInputRequirementParameters(
        inputPorts: List<WorkerInputPort>,
        paramFields: List<ParamField>
    ) {
        // Matching uses propertyName, not displayName. Several fields created from the same
        // property collapse into a single set entry.
        val knownParameters = paramFields.map { it.propertyName }.toSet()
        // Ports without requiredWhen are skipped. The extractor only creates requiredWhen for a
        // non-blank trimmed parameter, but the null check on parameter is kept anyway.
        inputPorts.forEach { input ->
            val conditional = input.requiredWhen ?: return@forEach
            val parameterName = conditional.parameter ?: return@forEach
            // Only the existence of the parameter is checked. Whether requiredWhenEquals fits that
            // parameter's type or options is not checked.
            if (!knownParameters.contains(parameterName)) {
                throw IllegalArgumentException(
                    "Input port '${input.id}' requires unknown configuration parameter '$parameterName'. " +
                        "Declare that parameter or remove requiredWhenParameter."
                )
            }
        }
    }

    private fun extractInputPorts(workerClass: KClass<out WorkerExecutor>): List<WorkerInputPort> {
        return workerClass.findAnnotations<WorkerInput>().map { annotation ->
            WorkerInputPort(
                id = annotation.id,
                label = annotation.label,
                description = annotation.description.takeIf { it.isNotBlank() },
                kind = annotation.kind,
                cardinality = annotation.cardinality,
                acceptedFormats = parseFormats(annotation.acceptedFormats.toList()),
                required = annotation.required,
                requiredWhen = annotation.requiredWhenParameter.trim().takeIf { it.isNotEmpty() }?.let { parameter ->
                    InputRequirementCondition(
                        parameter = parameter,
                        equals = annotation.requiredWhenEquals
                    )
                },
                allowedSources = annotation.allowedSources.toSet()
            )
        }
    }

    /**
     * Output ports follow the same rules as input ports: a blank description becomes null, and
     * empty format lists fall back to the any-format value. The path is passed through unchanged.
     */
    private fun extractOutputPorts(workerClass: KClass<out WorkerExecutor>): List<WorkerOutputPort> {
        return workerClass.findAnnotations<WorkerOutput>().map { annotation ->
            WorkerOutputPort(
                id = annotation.id,
                label = annotation.label,
                description = annotation.description.takeIf { it.isNotBlank() },
                kind = annotation.kind,
                cardinality = annotation.cardinality,
                producedFormats = parseFormats(annotation.producedFormats.toList()),
                required = annotation.required,
                path = annotation.path
            )
        }
    }

    /**
     * Entries are trimmed and blanks dropped before parsing. For example, [" png ", "", "jpg"]
     * gives png and jpg, while [] or ["  "] gives a single ArtifactFormat.any(). The result is
     * therefore never empty.
     */
    private fun parseFormats(values: List<String>): List<ArtifactFormat> {
        val parsed = values.map { it.trim() }.filter { it.isNotEmpty() }
        return if (parsed.isNotEmpty()) parsed.map { ArtifactFormat(it) } else listOf(ArtifactFormat.any())
    }

    /**
     * Extract UI operations from functions annotated with @UIOperation.
     */
    private fun extractUIOperations(workerClass: KClass<out WorkerExecutor>): List<UIOperationMetadata> {
        // memberFunctions includes inherited functions. The filter guarantees a @UIOperation is
        // present, so the first() call below cannot fail.
        return workerClass.memberFunctions
            .filter { function -> function.annotations.any { it is UIOperation } }
            .map { function ->
                val operation = function.annotations.filterIsInstance<UIOperation>().first()

                // Get function parameters (skip first parameter which is 'this')
                val operationParams = function.parameters.drop(1).map { param ->
                    val paramAnnotation = param.annotations.filterIsInstance<OperationParam>().firstOrNull()
                    // The name falls back from the @OperationParam name, to the reflected
                    // parameter name, and finally to "param". Several unnamed parameters can
                    // therefore all end up named "param". drop(1) removes the instance receiver
                    // that member functions take as their first parameter.
                    OperationParameter(
                        name = paramAnnotation?.name ?: param.name ?: "param",
                        description = paramAnnotation?.description ?: "",
                        type = param.type
                    )
                }

                // The KFunction itself is stored, and the full parameter list still begins with
                // the instance receiver. Invoking it needs a worker instance as the first
                // argument, followed by arguments in the order of operationParams.
                UIOperationMetadata(
                    id = operation.id,
                    label = operation.label,
                    description = operation.description,
                    trigger = operation.trigger,
                    displayResult = operation.displayResult,
                    resultFormat = operation.resultFormat,
                    icon = operation.icon,
                    parameters = operationParams,
                    returnType = function.returnType,
                    method = function
                )
            }
    }
}
