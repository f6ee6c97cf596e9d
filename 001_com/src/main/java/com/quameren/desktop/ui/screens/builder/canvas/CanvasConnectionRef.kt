/*
 * Identifies a connection by the ids of its two workers and two ports, and can be compared against
 * a source and target pair.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasConnectionRef(
    val fromWorkerId: String,
    val fromOutputPortId: String,
    val toWorkerId: String,
    val toInputPortId: String,
) {
    /**
     * True only when all four ids are equal; labels, kinds and formats are not compared.
     */
    fun matches(
        source: CanvasConnectionSource,
        target: CanvasConnectionTarget,
    ): Boolean = fromWorkerId == source.workerId &&
        fromOutputPortId == source.portId &&
        toWorkerId == target.workerId &&
        toInputPortId == target.portId
}
