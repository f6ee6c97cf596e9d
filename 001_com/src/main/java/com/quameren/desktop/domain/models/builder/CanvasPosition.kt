package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * A point in canvas coordinates; x and y are the serialized keys.
 */
@Serializable
data class CanvasPosition(
    val x: Float,
    val y: Float,
)
