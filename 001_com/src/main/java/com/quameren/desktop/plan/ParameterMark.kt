package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

/**
 * A named parameter with its value.
 */
@Serializable
data class ParameterMark(
    val name: String,
    val value: String,
)
