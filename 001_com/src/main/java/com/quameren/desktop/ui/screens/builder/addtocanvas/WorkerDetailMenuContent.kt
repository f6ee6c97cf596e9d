package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Items of the worker detail dropdown menu. Each item collapses the menu before running its action.
 *
 * @property onFirstItem Action of the first item; the item is shown only when set
 * @property expanded Menu expansion state
 * @property onSecondItem Action of the second item; the item is shown only when set
 * @property onThirdItem Action of the third item, which is always shown
 */
internal class WorkerDetailMenuContent(
    private val onFirstItem: (() -> Unit)?,
    private val expanded: MutableState<Boolean>,
    private val onSecondItem: (() -> Unit)?,
    private val onThirdItem: () -> Unit,
) {
    /**
     * Renders up to three items in a fixed order. A null action leaves its item out instead of
     * showing it disabled. The third item is always rendered, so the menu is never empty.
     */
    @Composable
    fun DropdownMenuItems(scope: ColumnScope) {
        // Because the property is a private val, this check smart-casts it to non-null inside the
        // click lambda.
        if (onFirstItem != null) {
            DropdownMenuItem(
                text = WorkerLibraryContentSingletons.searchWorkersPlaceholder,
                onClick = {
                    dismissAndInvokeFirst(
                        onFirstItem,
                        expanded,
                    )
                },
                leadingIcon = WorkerLibraryContentSingletons.searchIcon,
            )
        }
        if (onSecondItem != null) {
            DropdownMenuItem(
                text = WorkerLibraryContentSingletons.emptySelectionPlaceholder,
                onClick = {
                    dismissAndInvokeSecond(
                        onSecondItem,
                        expanded,
                    )
                },
                leadingIcon = WorkerLibraryContentSingletons.importIcon,
            )
        }
        DropdownMenuItem(
            text = WorkerLibraryContentSingletons.duplicateButtonLabel,
            onClick = {
                dismissAndInvokeThird(
                    onThirdItem,
                    expanded,
                )
            },
            leadingIcon = WorkerLibraryContentSingletons.cancelButtonLabel,
        )
    }

    private fun dismissAndInvokeFirst(
        onClick: () -> Unit,
        expanded: MutableState<Boolean>,
    ) {
        // Collapse is requested before the action runs, so it happens even when the action throws.
        WorkerDetailPanel.setMenuExpanded(expanded, false)
        onClick()
    }

    private fun dismissAndInvokeSecond(
        onClick: () -> Unit,
        expanded: MutableState<Boolean>,
    ) {
        // Same collapse-then-act order as the first item.
        WorkerDetailPanel.setMenuExpanded(expanded, false)
        onClick()
    }

    private fun dismissAndInvokeThird(
        onClick: () -> Unit,
        expanded: MutableState<Boolean>,
    ) {
        WorkerDetailPanel.setMenuExpanded(expanded, false)
        onClick()
    }
}
