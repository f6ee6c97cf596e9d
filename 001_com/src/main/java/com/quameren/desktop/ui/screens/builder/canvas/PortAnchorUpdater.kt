/*
 * Wraps the anchor size table and the shared port anchor map into a four-argument function, so
 * callers report a measured port offset by worker, direction and port id.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.DpSize

internal class PortAnchorUpdater(
    private val anchorSizes: Map<String, DpSize>,
    private val nodeAnchors: SnapshotStateMap<CanvasPortAnchorKey, Offset>,
) : (String, CanvasPortDirection, String, Offset) -> Unit {
    /**
     * The stored size table and anchor map go first, followed by this call's own arguments in
     * order.
     */
    override fun invoke(
        workerId: String,
        direction: CanvasPortDirection,
        portId: String,
        offset: Offset,
    ) = updateMeasuredPortAnchor(anchorSizes, nodeAnchors, workerId, direction, portId, offset)
}
