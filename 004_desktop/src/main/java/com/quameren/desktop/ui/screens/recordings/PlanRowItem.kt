/*
 * Renders a plan list row as a PlanActionButton whose click calls openRecordings on the held
 * PlanViewModel.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quameren.desktop.plan.PlanViewModel

private class PlanRowItem(
    private val viewModel: PlanViewModel,
) {
    @Composable
    fun LazyItemScope.planRow() {
        PlanActionButton(
            onClick = viewModel::openRecordings,
        )
    }
}
