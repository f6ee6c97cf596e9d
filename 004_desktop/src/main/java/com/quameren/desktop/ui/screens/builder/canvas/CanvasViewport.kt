package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.quameren.desktop.domain.models.builder.CanvasPosition

/** Zoom and camera center of one workflow's canvas, held as Compose state. */
class CanvasViewport(
    zoom: Float = 1f,
    cameraCenter: CanvasPosition? = null,
) {
    private var zoomState by mutableFloatStateOf(zoom)

    val zoom: Float
        get() = zoomState

    var cameraCenter: CanvasPosition? by mutableStateOf(cameraCenter)

    fun setZoom(value: Float) {
        zoomState = value
    }
}

/** One viewport per workflow id, seeded from the workflow's stored zoom and camera center. */
@Composable
fun rememberCanvasViewport(workflowId: String?, zoom: Float, cameraCenter: CanvasPosition?): CanvasViewport =
    remember(workflowId) { CanvasViewport(zoom, cameraCenter) }
