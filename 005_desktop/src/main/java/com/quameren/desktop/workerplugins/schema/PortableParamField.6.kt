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

    /**
     * Empty companion gives extension functions a PortableParamField receiver to attach to.
     */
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

}
