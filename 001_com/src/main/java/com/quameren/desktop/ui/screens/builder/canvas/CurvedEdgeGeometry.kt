package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.geometry.Offset

/**
 * Geometry for a single curved (cubic Bezier) edge connecting two worker nodes.
 */
data class CurvedEdgeGeometry(
    /** Output stub end. */
    val outStub: Offset,
    /** Bezier first control point. */
    val control1: Offset,
    /** Bezier second control point. */
    val control2: Offset,
    /** Input stub end. */
    val inStub: Offset,
    /** Bezier tangent direction at the end of the curve, in radians. */
    val headingRadians: Float,
)
