package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ═════════════════════════════════════════════════════════════════════════════
// Param fields — sealed
// ═════════════════════════════════════════════════════════════════════════════

@Serializable
sealed class PortableParamField {
    abstract val propertyName: String
    /**
     * IntParam defaults this and description to empty strings, so both may be missing from input.
     */
    abstract val displayName: String
    abstract val description: String
    abstract val group: String?
    abstract val showIf: PortableConditional?
    abstract val hideIf: PortableConditional?
    abstract val advanced: Boolean
    abstract val order: Int

    /**
     * The "int" serial name is the type discriminator in serialized data, so changing it stops
     * existing saved fields from deserializing.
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

}
