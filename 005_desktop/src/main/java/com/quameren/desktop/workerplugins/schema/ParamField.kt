/*
 * Describes each configurable parameter as one of seven immutable data variants in a sealed
 * hierarchy, all sharing the metadata declared as abstract properties at the top. Because the
 * hierarchy is sealed, a `when` over a ParamField can be exhaustive, so adding a variant makes
 * every such exhaustive `when` fail to compile until it handles the new case. The List variant
 * nests further fields through itemFields, so a schema forms a tree. Inside this class the variant
 * names shadow the built-in types, which is why every property spells its type as kotlin.Int,
 * kotlin.String and so on.
 */
package com.quameren.desktop.workerplugins.schema

sealed class ParamField {
    /**
     * Every variant overrides these shared properties; only group, showIf and hideIf may be null.
     */
    abstract val propertyName: kotlin.String
    abstract val displayName: kotlin.String
    abstract val description: kotlin.String
    abstract val group: kotlin.String?
    abstract val showIf: ConditionalDisplay?
    abstract val hideIf: ConditionalDisplay?
    abstract val advanced: kotlin.Boolean
    abstract val order: kotlin.Int

    /**
     * Int has both fixed bounds and the minFrom/maxFrom strings, and all four are nullable, so a
     * field may have any mix of them or none.
     */
    data class Int(
        override val propertyName: kotlin.String,
        override val displayName: kotlin.String,
        override val description: kotlin.String,
        val defaultValue: kotlin.Int,
        val min: kotlin.Int?,
        val max: kotlin.Int?,
        val minFrom: kotlin.String?,
        val maxFrom: kotlin.String?,
        val step: kotlin.Int,
        override val group: kotlin.String?,
        override val showIf: ConditionalDisplay?,
        override val hideIf: ConditionalDisplay?,
        override val advanced: kotlin.Boolean,
        override val order: kotlin.Int,
    ) : ParamField()

    /**
     * Unlike Int, Float's bounds are non-null and it has no minFrom/maxFrom, and decimals is kept
     * as a separate Int next to step.
     */
    data class Float(
        override val propertyName: kotlin.String,
        override val displayName: kotlin.String,
        override val description: kotlin.String,
        val defaultValue: kotlin.Float,
        val min: kotlin.Float,
        val max: kotlin.Float,
        val step: kotlin.Float,
        val decimals: kotlin.Int,
        override val group: kotlin.String?,
        override val showIf: ConditionalDisplay?,
        override val hideIf: ConditionalDisplay?,
        override val advanced: kotlin.Boolean,
        override val order: kotlin.Int,
    ) : ParamField()

    data class Boolean(
        override val propertyName: kotlin.String,
        override val displayName: kotlin.String,
        override val description: kotlin.String,
        val defaultValue: kotlin.Boolean,
        val trueLabel: kotlin.String,
        val falseLabel: kotlin.String,
        override val group: kotlin.String?,
        override val showIf: ConditionalDisplay?,
        override val hideIf: ConditionalDisplay?,
        override val advanced: kotlin.Boolean,
        override val order: kotlin.Int,
    ) : ParamField()

    /**
     * Enum keeps both the Class object and a list of option strings, and its defaultValue is a
     * plain String, so nothing in this declaration ties defaultValue to an entry of options.
     */
    data class Enum(
        override val propertyName: kotlin.String,
        override val displayName: kotlin.String,
        override val description: kotlin.String,
        val enumClass: Class<*>,
        val defaultValue: kotlin.String,
        val options: kotlin.collections.List<kotlin.String>,
        override val group: kotlin.String?,
        override val showIf: ConditionalDisplay?,
        override val hideIf: ConditionalDisplay?,
        override val advanced: kotlin.Boolean,
        override val order: kotlin.Int,
    ) : ParamField()

    /**
     * Only String and InputReference declare a required flag.
     */
    data class String(
        override val propertyName: kotlin.String,
        override val displayName: kotlin.String,
        override val description: kotlin.String,
        val defaultValue: kotlin.String,
        val multiline: kotlin.Boolean,
        val placeholder: kotlin.String,
        val password: kotlin.Boolean,
        val required: kotlin.Boolean,
        override val group: kotlin.String?,
        override val showIf: ConditionalDisplay?,
        override val hideIf: ConditionalDisplay?,
        override val advanced: kotlin.Boolean,
        override val order: kotlin.Int,
    ) : ParamField()

    /**
     * itemFields holds any ParamField, including another List, so nesting depth has no bound here;
     * minItems and maxItems are non-null Ints.
     */
    data class List(
        override val propertyName: kotlin.String,
        override val displayName: kotlin.String,
        override val description: kotlin.String,
        val minItems: kotlin.Int,
        val maxItems: kotlin.Int,
        val addButtonLabel: kotlin.String,
        val itemFields: kotlin.collections.List<ParamField>,
        override val group: kotlin.String?,
        override val showIf: ConditionalDisplay?,
        override val hideIf: ConditionalDisplay?,
        override val advanced: kotlin.Boolean,
        override val order: kotlin.Int,
    ) : ParamField()

    /**
     * acceptedWorkerTypes is a list of strings rather than types, and this declaration allows it
     * to be empty.
     */
    data class InputReference(
        override val propertyName: kotlin.String,
        override val displayName: kotlin.String,
        override val description: kotlin.String,
        val required: kotlin.Boolean,
        val acceptedWorkerTypes: kotlin.collections.List<kotlin.String>,
        override val group: kotlin.String?,
        override val showIf: ConditionalDisplay?,
        override val hideIf: ConditionalDisplay?,
        override val advanced: kotlin.Boolean,
        override val order: kotlin.Int,
    ) : ParamField()
}
