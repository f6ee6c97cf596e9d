/*
 * Builds the overflow menu's items from whichever callbacks are non-null, in the fixed order
 * export, add package, import plan. A divider separates the import item only when some item is
 * drawn above it. Each click first sets the shared menuOpen state to false through
 * ActionsRow.setMenuOpen and then runs its callback. The three run helpers do the same thing.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExportMenuContent(
    private val onExport: (() -> Unit)?,
    private val onAddPackage: (() -> Unit)?,
    private val onImportPlan: (() -> Unit)?,
    private val menuOpen: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.drawMenuItems() {
        onExport?.let { openExport ->
            DropdownMenuItem(
                text = { PlanLambdas.instance.exportLabel() },
                onClick = { runFirstItem(openExport, menuOpen) })
        }
        onAddPackage?.let { openPackages ->
            DropdownMenuItem(
                text = { PlanLambdas.instance.addPackageLabel() },
                onClick = { runSecondItem(openPackages, menuOpen) })
        }
        onImportPlan?.let { openImport ->
            if (onExport != null || onAddPackage != null) HorizontalDivider()
            DropdownMenuItem(
                text = { PlanLambdas.instance.importPlanLabel() },
                onClick = { runThirdItem(openImport, menuOpen) })
        }
    }

    /**
     * The menu is closed before the action runs, so it is already shut even if the action throws
     * or opens another screen.
     */
    private fun runFirstItem(action: () -> Unit, state: MutableState<Boolean>) {
        ActionsRow.setMenuOpen(state, false)
        action()
    }

    private fun runSecondItem(action: () -> Unit, state: MutableState<Boolean>) {
        ActionsRow.setMenuOpen(state, false)
        action()
    }

    private fun runThirdItem(action: () -> Unit, state: MutableState<Boolean>) {
        ActionsRow.setMenuOpen(state, false)
        action()
    }
}
