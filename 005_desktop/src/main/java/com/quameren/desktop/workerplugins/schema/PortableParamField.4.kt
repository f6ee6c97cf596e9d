package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PortableParamField {
    /** Identifier of the field. */
    abstract val propertyName: String

    /** Human-readable label. */
    abstract val displayName: String

    /** Help text for the field. */
    abstract val description: String

    /** Optional logical group. */
    abstract val group: String?

    /** When non-null, the field is shown only when this conditional holds. */
    abstract val showIf: PortableConditional?

    /** When non-null, the field is hidden when this conditional holds. */
    abstract val hideIf: PortableConditional?

    /** Whether the field is an advanced setting. */
    abstract val advanced: Boolean

    /** Ordering hint for the field. */
    abstract val order: Int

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

}
