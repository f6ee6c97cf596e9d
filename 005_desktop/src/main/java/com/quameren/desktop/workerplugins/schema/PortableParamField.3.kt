package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PortableParamField {
    abstract val propertyName: String
    abstract val displayName: String
    abstract val description: String
    abstract val group: String?
    abstract val showIf: PortableConditional?
    abstract val hideIf: PortableConditional?
    abstract val advanced: Boolean
    abstract val order: Int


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
}
