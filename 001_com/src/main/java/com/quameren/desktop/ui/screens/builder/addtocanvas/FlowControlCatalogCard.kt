/*
 * Describes one flow-control catalog entry: the EdgeKind preset it stands for, its name, summary,
 * example, alias strings and icon.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.ui.graphics.vector.ImageVector
import com.quameren.desktop.domain.models.builder.EdgeKind

internal data class FlowControlCatalogCard(
    val preset: EdgeKind,
    val name: String,
    val summary: String,
    val example: String,
    val aliases: Set<String>,
    val icon: ImageVector
)
