/*
 * Supplies two icons: the stock Insights icon and a workflow icon. The workflow icon is built on
 * first access by copying the first path of the AltRoute icon into a new vector, inside a group
 * rotated 90° about the viewport centre. It is built once and then reused.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AltRoute
import androidx.compose.material.icons.filled.Insights
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPath

/** Icons for Insights and Workflows. */
object WorkflowIcons {
    val insightsIcon: ImageVector = Icons.Default.Insights
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still build the icon only
     * once.
     */
    private val workflowIconLazy = lazy { buildWorkflowIcon() }
    val workflowIcon: ImageVector get() = workflowIconLazy.value

    /** AltRoute icon rotated by 90°. */
    private fun buildWorkflowIcon(): ImageVector {
        val base = Icons.AutoMirrored.Filled.AltRoute
        // Only the first root node is copied, and it must be a VectorPath or the cast throws
        // ClassCastException.
        val pathNode = base.root[0] as VectorPath
        val builder = ImageVector.Builder(
            name = "WorkflowsAltRoute",
            defaultWidth = base.defaultWidth,
            defaultHeight = base.defaultHeight,
            viewportWidth = base.viewportWidth,
            viewportHeight = base.viewportHeight,
        )
        // The pivot is the viewport centre, so for a 24-unit viewport the path turns about (12,
        // 12) and stays inside the same bounds.
        builder.addGroup(
            rotate = 90f,
            pivotX = base.viewportWidth / 2f,
            pivotY = base.viewportHeight / 2f,
        )
        builder.addPath(
            pathData = pathNode.pathData,
            pathFillType = pathNode.pathFillType,
            fill = pathNode.fill,
            fillAlpha = pathNode.fillAlpha,
            stroke = pathNode.stroke,
            strokeAlpha = pathNode.strokeAlpha,
            strokeLineWidth = pathNode.strokeLineWidth,
            strokeLineCap = pathNode.strokeLineCap,
            strokeLineJoin = pathNode.strokeLineJoin,
            strokeLineMiter = pathNode.strokeLineMiter,
        )
        // Closes the rotation group before building, so the group wraps only the copied path.
        builder.clearGroup()
        return builder.build()
    }
}
