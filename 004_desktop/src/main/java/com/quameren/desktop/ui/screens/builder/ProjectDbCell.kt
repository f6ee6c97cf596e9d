package com.quameren.desktop.ui.screens.builder

/**
 * The part of one Project DB value that the cell viewer shows: [text] starts at the zero-based
 * [offset]; [length] is the whole value's length (null for a NULL value or a vanished row).
 */
data class ProjectDbCell(
    val table: String,
    val column: String,
    val rowId: Long,
    val offset: Long,
    val text: String?,
    val length: Long?,
)
