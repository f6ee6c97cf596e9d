package com.quameren.desktop.workerplugins.schema

import kotlin.reflect.KType

/**
 * Describes a single input parameter of an operation.
 */
data class OperationParameter(
    /** Unique parameter key. */
    val name: String,
    /** Human-readable label shown in the UI. */
    val description: String,
    /**
     * Kotlin type of the parameter property.
     */
    val type: KType,
)
