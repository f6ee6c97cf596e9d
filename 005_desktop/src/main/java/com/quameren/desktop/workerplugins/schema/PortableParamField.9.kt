package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PortableParamField {
    /**
     * Only propertyName has no default in the subclasses, so it is the one field that must be
     * present when decoding.
     */
    abstract val propertyName: String
    abstract val displayName: String
    abstract val description: String
    abstract val group: String?
    abstract val showIf: PortableConditional?
    abstract val hideIf: PortableConditional?
    abstract val advanced: Boolean
    abstract val order: Int

    /**
     * itemFields can contain further ListParams, so a schema can nest to any depth.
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
