package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PortableParamField {
    /**
     * This is the only shared property with no default in either subclass, so decoding fails
     * without it. The other shared properties have defaults and may be left out.
     */
    abstract val propertyName: String

    abstract val displayName: String

    abstract val description: String

    abstract val group: String?

    abstract val showIf: PortableConditional?

    abstract val hideIf: PortableConditional?

    abstract val advanced: Boolean

    abstract val order: Int

    /** Integer field; bounds may be fixed ([min]/[max]) or taken from other fields ([minFrom]/[maxFrom]). */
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
    ) : PortableParamField()

    /** Repeated subform; each item is made of [itemFields]. */
    @Serializable
    @SerialName("list")
    data class ListParam(
        override val propertyName: String,
        override val displayName: String = "",
        override val description: String = "",
        val minItems: Int = 0,
        val maxItems: Int = 0,
        val addButtonLabel: String = "",
        val itemFields: List<PortableParamField> = emptyList(),
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0,
    ) : PortableParamField()
}
