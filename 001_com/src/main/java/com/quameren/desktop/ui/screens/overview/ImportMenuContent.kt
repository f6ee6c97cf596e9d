/*
 * Supplies the single item of the import dropdown, labelled through PlanSingletons. A click sets
 * the shared open state to false before running the import callback.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ImportMenuContent(
    private val onImport: () -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    fun content(scope: ColumnScope) {
        DropdownMenuItem(
            text = PlanSingletons.instance.importItemLabel(),
            onClick = {
                PlanActionsRowContent.setOpen(expanded, false)
                onImport()
            },
        )
    }
}
