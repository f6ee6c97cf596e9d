/*
 * Fills an action row with an optional overview view toggle and an optional import button that
 * opens a dropdown menu. The dropdown's open flag is remembered local state that changes only
 * through the companion's helpers. ImportMenuContent receives that same state so its item can
 * close the menu before importing.
 */
package com.quameren.desktop.ui.screens.overview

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
import com.quameren.desktop.ui.components.ActionButton

internal class PlanActionsRowContent(
    private val showToggle: Boolean,
    private val toggleOn: Boolean,
    private val viewModel: PlanViewModel,
    private val onImport: (() -> Unit)?,
) {
    @Composable
    fun content(scope: RowScope) {
        if (showToggle) {
            // Keyed on viewModel, so the same PlanBooleanRef, which forwards toggles to
            // setShowGuide, is kept across recompositions and rebuilt only for a new view model.
            val onToggle = remember(viewModel) { PlanBooleanRef(viewModel) }
            overviewViewToggle(toggleOn, onToggle)
            Spacer(Modifier.width(8.dp))
        }
        // A null onImport hides both the import button and its menu.
        if (onImport != null) {
            Box(contentAlignment = Alignment.TopStart) {
                // Starts closed and lives only while this Box stays in the composition.
                val openState = remember { mutableStateOf(false) }
                ActionButton(
                    onClick = { open(openState) },
                    label = "Import automation plan",
                    trailingIcon = PlanSingletons.instance.importIcon(),
                )
                DropdownMenu(
                    expanded = isOpen(openState),
                    onDismissRequest = { close(openState) },
                ) {
                    ImportMenuContent(onImport, openState).content(this)
                }
            }
        }
    }

    companion object {
        private fun isOpen(openState: MutableState<Boolean>): Boolean = openState.value

        private fun open(openState: MutableState<Boolean>) {
            setOpen(openState, true)
        }

        private fun close(openState: MutableState<Boolean>) {
            setOpen(openState, false)
        }

        /**
         * Public, unlike the other helpers, because ImportMenuContent calls it to close the menu.
         */
        fun setOpen(
            openState: MutableState<Boolean>,
            value: Boolean,
        ) {
            openState.value = value
        }
    }
}
