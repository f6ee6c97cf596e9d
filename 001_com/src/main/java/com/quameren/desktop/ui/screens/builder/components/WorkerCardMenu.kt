package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.models.builder.WorkerInstance

/**
 * Each callback is optional; passing null leaves its item out of the menu, so the menu may show
 * zero to three items.
 */
class WorkerCardMenu(
    private val editWithBuilder: ((WorkerInstance) -> Unit)?,
    private val viewInLibrary: ((WorkerInstance) -> Unit)?,
    private val saveAsTemplate: ((WorkerInstance) -> Unit)?,
    private val instance: WorkerInstance,
    private val expanded: MutableState<Boolean>,
    private val isLocked: Boolean
) {

    @Composable
    fun ColumnScope.renderMenu() {
        if (editWithBuilder != null) {
            // Items keep a fixed order: edit, view, save as template.
            DropdownMenuItem(
                text = WorkerCardComposables.editWithBuilderLambda,
                onClick = { runAndDismissFirst(editWithBuilder, instance, expanded) },
                leadingIcon = WorkerCardComposables.autoAwesomeLambda
            )
        }
        if (viewInLibrary != null) {
            DropdownMenuItem(
                text = WorkerCardComposables.viewInLibraryLambda,
                onClick = { runAndDismissSecond(viewInLibrary, instance, expanded) },
                leadingIcon = WorkerCardComposables.widgetsLambda
            )
        }
        if (saveAsTemplate != null) {
            DropdownMenuItem(
                text = WorkerCardComposables.saveAsTemplateLambda,
                onClick = { runAndDismissThird(saveAsTemplate, instance, expanded) },
                leadingIcon = WorkerCardComposables.bookmarkAddLambda,
                enabled = !isLocked
            )
        }
    }

    // Runs the item's action and closes the menu.
    private fun runAndDismissFirst(
        action: (WorkerInstance) -> Unit,
        instance: WorkerInstance,
        expanded: MutableState<Boolean>
    ) {
        // The action runs before the menu closes; if it throws, expanded is never set to false and
        // the menu stays open.
        action(instance)
        expanded.value = false
    }

    /**
     * Same steps as runAndDismissFirst, used by the view-in-library item.
     */
    private fun runAndDismissSecond(
        action: (WorkerInstance) -> Unit,
        instance: WorkerInstance,
        expanded: MutableState<Boolean>
    ) {
        action(instance)
        expanded.value = false
    }

    /**
     * Same steps again, used by the save-as-template item.
     */
    private fun runAndDismissThird(
        action: (WorkerInstance) -> Unit,
        instance: WorkerInstance,
        expanded: MutableState<Boolean>
    ) {
        action(instance)
        expanded.value = false
    }
}
