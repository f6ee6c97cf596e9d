package com.quameren.desktop.ui.screens.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RetryLabelContent(
    private val state: BuilderViewState,
) {
    @Composable
    fun RowScope.renderRetryText() {
        val entry = state.retrySummary()
        // A missing retry summary renders as "Retry 0 item(s)" instead of failing.
        Text("Retry ${entry?.retryableItemCount() ?: 0} item(s)")
    }
}
