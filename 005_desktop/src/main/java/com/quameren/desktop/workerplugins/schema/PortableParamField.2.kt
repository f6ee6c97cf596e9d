package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed and serializable, so each subclass is encoded with its SerialName as the class
 * discriminator; renaming a SerialName breaks previously saved data.
 */
@Serializable
sealed class PortableParamField {

    // A boolean parameter; only propertyName is required when decoding.
    @Serializable
    @SerialName("boolean")
    class BoolParam(
        val propertyName: String,
        val displayName: String = "",
        val description: String = "",
        val defaultValue: Boolean = false,
        val trueLabel: String = "",
        val falseLabel: String = "",
        val group: String? = null,
        val showIf: PortableConditional? = null,
        val hideIf: PortableConditional? = null,
        val advanced: Boolean = false,
        val order: Int = 0
    ) : PortableParamField() {

    }
}
