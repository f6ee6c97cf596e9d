package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization only decodes the subclasses declared here.
 */
@Serializable
sealed class PortableParamField {
    abstract val propertyName: String
    abstract val displayName: String
    abstract val group: String?
    abstract val showIf: PortableConditional?
    abstract val hideIf: PortableConditional?
    abstract val advanced: Boolean
    abstract val order: Int

    /**
     * The "float" serial name is the type tag written into serialized data, so changing it stops
     * fields saved earlier from decoding.
     */
    @Serializable
    @SerialName("float")
    data class FloatParam(
        override val propertyName: String,
        override val displayName: String = "",
        val description: String = "",
        val defaultValue: Float = 0f,
        val min: Float = 0f,
        val max: Float = 0f,
        val step: Float = 0f,
        val decimals: Int = 0,
        override val group: String? = null,
        override val showIf: PortableConditional? = null,
        override val hideIf: PortableConditional? = null,
        override val advanced: Boolean = false,
        override val order: Int = 0
    ) : PortableParamField()
}
