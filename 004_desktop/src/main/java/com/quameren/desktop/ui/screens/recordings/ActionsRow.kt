/*
 * Renders the plan screen's action row: an optional details toggle, a button that opens recording
 * setup through the view model, and an overflow menu for export, add-package and import-plan. The
 * overflow menu appears only when at least one of those callbacks is non-null. Whether the menu is
 * open is held in a remembered MutableState<Boolean>, which the companion helpers read and write.
 * ExportMenuContent shares that same state and closes the menu through setMenuOpen before it runs
 * the chosen callback.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.ui.navigation.TooltipIconButton
import com.quameren.desktop.ui.navigation.TooltipOutlinedButton
import com.quameren.desktop.ui.screens.overview.overviewViewToggle
import com.quameren.desktop.ui.spotlight.spotlightTarget
import java.util.Locale

internal class ActionsRow(private val showDetailsToggle: Boolean, private val detailsExpanded: Boolean, private val viewModel: PlanViewModel, private val onExport: (() -> Unit)?, private val onAddPackage: (() -> Unit)?, private val onImportPlan: (() -> Unit)?) {
    @Composable
    fun RowScope.drawActions() {
        if (showDetailsToggle) {
            // Keyed on viewModel, so the ref is rebuilt only when a different view model instance
            // is passed in.
            val detailsToggle = remember(viewModel) { DetailsToggleRef(viewModel) }
            overviewViewToggle(detailsExpanded, detailsToggle)
            Spacer(Modifier.width(8.dp))
        }
        val recordAction = remember(viewModel) { RecordActionRef(viewModel) }
        TooltipOutlinedButton(recordAction::runRecord, "Open recording setup; recording starts only when you choose", Modifier.spotlightTarget("plan_add_recording"), content = { PlanLambdas.instance.recordLabel() })

        // When all three callbacks are null, neither the spacer nor the menu button is drawn.
        if (onExport != null || onAddPackage != null || onImportPlan != null) {
            Spacer(Modifier.width(4.dp))
            Box(contentAlignment = Alignment.TopStart) {
                // Not keyed, so the open flag survives recompositions of this Box and starts as
                // false (closed).
                val menuOpen = remember { mutableStateOf(false) }
                // The tooltip lists only the actions that exist, e.g. export and import but no
                // package gives "Export, import a plan", and only add-package gives "Add a
                // package".
                val label = listOfNotNull(
                    "Export".takeIf { onExport != null },
                    "add a package".takeIf { onAddPackage != null },
                    "import a plan".takeIf { onImportPlan != null }
                ).joinToString(", ").replaceFirstChar { it.uppercase(Locale.ROOT) }
                TooltipIconButton({ openMenu(menuOpen) }, label, content = { PlanLambdas.instance.menuIcon() })
                // Clicking outside or otherwise dismissing calls closeMenu, and the items receive
                // the same menuOpen state so they can close it too.
                DropdownMenu(expanded = isMenuOpen(menuOpen), onDismissRequest = { closeMenu(menuOpen) }) { val c = ExportMenuContent(onExport, onAddPackage, onImportPlan, menuOpen); with(c) { drawMenuItems() } }
            }
        }
    }

    companion object {
        private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value
        /**
         * This is the only non-private helper, because ExportMenuContent calls it to close the
         * menu.
         */
        fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
            assignMenuOpen(state, open)
        }

        private fun assignMenuOpen(state: MutableState<Boolean>, open: Boolean) {
            state.value = open
        }

        private fun openMenu(state: MutableState<Boolean>) {
            assignMenuOpen(state, true)
        }

        private fun closeMenu(state: MutableState<Boolean>) {
            assignMenuOpen(state, false)
        }
    }
}
