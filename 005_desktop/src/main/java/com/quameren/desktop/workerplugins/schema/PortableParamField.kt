package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 필드 타입별 파라미터.
 */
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
     * The "boolean" serial name is this subtype's discriminator in serialized data, so renaming it
     * breaks reading stored fields. Only propertyName is required; omitted fields decode to the
     * defaults below.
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

}
