package com.quameren.desktop.workerplugins.schema

import com.quameren.workerplugin.sdk.annotations.UIOperationTrigger
import kotlin.reflect.KFunction
import kotlin.reflect.KType

/**
 * Internal metadata for UI operations.
 * 
 * @property method Reference to the method for reflection
 * @property returnType KType of the operation return value
 */
data class UIOperationMetadata(
    val id: String,
    val label: String,
    val description: String,
    val trigger: UIOperationTrigger,
    val displayResult: Boolean,
    val resultFormat: String,
    val icon: String,
    val parameters: List<OperationParameter>,
    val returnType: KType,
    val method: KFunction<*>
)
