/*
 * Immutable value record for a workflow whose JSON-named fields stay raw strings; camera center
 * coordinates are nullable, while canvasZoom is a non-null Double that always has a value.
 */
package com.quameren.desktop.database

data class Workflow(
    val id: String,
    val name: String,
    val description: String,
    val createdAt: Long,
    val updatedAt: Long,
    val runStartKind: String,
    val runStartWorkerId: String?,
    val inputBindingsJson: String?,
    val canvasItemsJson: String?,
    val canvasZoom: Double,
    val canvasCameraCenterX: Double?,
    val canvasCameraCenterY: Double?,
    val primaryOutputWorkerId: String?,
    val primaryOutputPortId: String?
)
