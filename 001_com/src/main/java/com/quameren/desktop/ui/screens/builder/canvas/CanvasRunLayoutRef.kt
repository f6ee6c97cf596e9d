/*
 * Names a canvas item in a run by run id, layout key and kind; every other field is optional and
 * defaults to null.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.CanvasItemKind

data class CanvasRunLayoutRef(
    val runId: String,
    val layoutKey: String,
    val kind: CanvasItemKind,
    val workerId: String? = null,
    val controlId: String? = null,
    val inputPortId: String? = null,
    val outputPortId: String? = null,
    val path: String? = null,
    val title: String? = null,
)
