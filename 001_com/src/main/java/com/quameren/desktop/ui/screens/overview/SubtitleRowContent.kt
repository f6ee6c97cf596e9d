/*
 * Shows one status line with a Dismiss button when there is a local error or a view-model message,
 * and nothing otherwise.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quameren.desktop.plan.PlanState
import com.quameren.desktop.plan.PlanViewModel

internal class SubtitleRowContent(
    private val uiState: PlanState,
    private val error: MutableState<String?>,
    private val viewModel: PlanViewModel,
) {
    @Composable
    fun content() {
        // The local error wins over the view model's message; with both null, the row is not drawn
        // at all.
        val displayedReadError = readError(error) ?: uiState.message
        if (displayedReadError != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    displayedReadError,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(
                    onClick = { dismissError(viewModel, error) },
                    content = PlanSingletons.instance.dismissLabel(),
                )
            }
        }
    }

    /**
     * Clears both sources, because clearing only the local error would let uiState.message show
     * through the fallback above. The local error is cleared before the view model is asked to
     * dismiss its message.
     */
    private fun dismissError(viewModel: PlanViewModel, error: MutableState<String?>) {
        writeError(error, null)
        viewModel.dismissMessage()
    }
}
