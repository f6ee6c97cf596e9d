/*
 * Packs two scroll states and three drag state holders into a function of one Boolean, letting a
 * caller report just whether a node drag is active.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

private class NodeDragActiveRefFifth(
    private val scrollState: ScrollState,
    private val otherScrollState: ScrollState,
    private val dragActive: MutableState<Boolean>,
    private val dragIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Pair<Int, Int>?>,
) : (Boolean) -> Unit {
    /**
     * Passes the stored state unchanged, with active last.
     */
    override fun invoke(active: Boolean) =
        onCanvasNodeDragActiveChanged(
            scrollState,
            otherScrollState,
            dragActive,
            dragIndex,
            dragOffset,
            active,
        )
}
