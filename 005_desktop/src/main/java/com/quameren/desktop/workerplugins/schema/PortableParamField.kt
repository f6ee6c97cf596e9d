/*
 * Describes the input fields a worker plugin declares, as a serializable sealed hierarchy in which
 * each subclass is one field kind with its own default value and limits. With
 * kotlinx.serialization, each subclass's SerialName ("boolean", "enum", "inputRef", "float",
 * "int", "list", "string") is written to and read from the class discriminator, so one polymorphic
 * list can hold mixed field kinds. Every subclass overrides the same shared properties: name,
 * labels, group, visibility conditions, advanced flag and order. ListParam nests further fields of
 * any kind, so a definition can be a tree.
 */
package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 필드 타입별 파라미터.
 */
@Serializable
sealed class PortableParamField {
    /**
     * No subclass gives this a default, so every encoded field entry must carry it; all other
     * shared properties have defaults in every subclass.
     */
    abstract val propertyName: String
    /**
     * Defaults to an empty string in every subclass, so an entry without a label decodes with ""
     * and not null.
     */
    abstract val displayName: String
    abstract val description: String
    /**
     * Nullable in every subclass and null by default.
     */
    abstract val group: String?
    abstract val showIf: PortableConditional?
    abstract val hideIf: PortableConditional?
    abstract val advanced: Boolean
    /**
     * Defaults to 0 in every subclass, so fields that omit it all share the same value.
     */
    abstract val order: Int

    /**
     * Both labels default to empty strings, and the default value is false.
     */
    @Serializable
    @SerialName("boolean")
    data class BoolParam(
        override val propertyName: String,
        override val displayName: String = "",
        override val description: String = "",
        val defaultValue: Boolean = false,
        val trueLabel: String = "",
        val falseLabel: String = "",
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0,
    ) : PortableParamField()

    // Parameter whose value is picked from a fixed list of options.
    @Serializable @SerialName("enum")
    data class EnumParam(
        override val propertyName: String,
        override val displayName: String = "",
        override val description: String = "",
        val defaultValue: String = "",
        val options: List<String> = emptyList(),
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0,
    ) : PortableParamField()

    companion object

    // Parameter that references the output of other workers.
    @Serializable
    @SerialName("inputRef")
    data class InputRefParam(
        override val propertyName: String,
        override val displayName: String = "",
        override val description: String = "",
        val required: Boolean = false,
        val acceptedWorkerTypes: List<String> = emptyList(),
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0,
    ) : PortableParamField()

    // Float field with its numeric range and display settings.
    @Serializable
    @SerialName("float")
    data class FloatParam(
        override val propertyName: String,
        override val displayName: String = "",
        override val description: String = "",
        val defaultValue: Float = 0.0F,
        val min: Float = 0.0F,
        val max: Float = 0.0F,
        val step: Float = 0.0F,
        val decimals: Int = 0,
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0,
    ) : PortableParamField()

    /**
     * Unlike FloatParam, whose min and max default to 0, both bounds here are nullable and null
     * when omitted; minFrom and maxFrom are also nullable and null by default. The step defaults
     * to 1, while FloatParam's step defaults to 0.
     */
    @Serializable
    @SerialName("int")
    data class IntParam(
        override val propertyName: String,
        override val displayName: String = "",
        override val description: String = "",
        val defaultValue: Int = 0,
        val min: Int? = null,
        val max: Int? = null,
        val minFrom: String? = null,
        val maxFrom: String? = null,
        val step: Int = 1,
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0,

    ) : PortableParamField() {

    }

    /**
     * Because itemFields is typed as the sealed base class, each item entry is decoded through the
     * same discriminator and may be any field kind, including another ListParam. minItems and
     * maxItems both default to 0.
     */
    @Serializable
    @SerialName("list")
    data class ListParam(
        override val propertyName: String,
        override val displayName: String = "",
        override val description: String = "",
        val minItems: Int = 0,
        val maxItems: Int = 0,
        val addButtonLabel: String = "",
        /** Fields that make up each item of the list. */
        val itemFields: List<PortableParamField> = emptyList(),
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0,
    ) : PortableParamField()

    // ── Primitive field types ─────────────────────────────────────────────────

    /**
     * Free-text or multiline string input.
     */
    @Serializable
    @SerialName("string")
    data class StringParam(
        override val propertyName: String,
        override val displayName: String = "",
        override val description: String = "",
        val defaultValue: String = "",
        val multiline: Boolean = false,
        val placeholder: String = "",
        val password: Boolean = false,
        val required: Boolean = false,
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0,
    ) : PortableParamField()
}
