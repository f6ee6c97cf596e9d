/*
 * Shows a button label of Copied or Copy, chosen from the copied flag read through readCopied on
 * each composition.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CopyButtonLabel(
    private val copied: MutableState<Boolean>,
) {
    @Composable
    fun content(scope: RowScope) {
        Text(if (readCopied(copied)) "Copied" else "Copy")
    }
}
