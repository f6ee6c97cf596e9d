package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PortableParamField {
    /**
     * The only property StringParam gives no default, so every serialized field must carry it.
     */
    abstract val propertyName: String
    abstract val displayName: String
    abstract val description: String
    abstract val group: String?
    abstract val showIf: PortableConditional?
    abstract val hideIf: PortableConditional?
    abstract val advanced: Boolean
    abstract val order: Int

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
