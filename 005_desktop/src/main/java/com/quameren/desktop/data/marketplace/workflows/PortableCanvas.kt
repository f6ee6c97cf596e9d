/*
 * Serializable canvas view state: zoom defaults to 1.0 and the camera center may be absent.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.desktop.domain.models.builder.CanvasPosition
import kotlinx.serialization.Serializable

@Serializable
data class PortableCanvas(
    val zoom: Float = 1.0f,
    val cameraCenter: CanvasPosition? = null,
)
