/*
 * Renders retry label text inside a row, counting the items that the pending retry's plan will
 * run.
 */
package com.quameren.desktop.ui.screens.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.screens.builder.PendingItemRetry

internal class RetryLabelContent(
    private val state: PendingItemRetry,
) {
    @Composable
    fun RowScope.renderRetryText() {
        val entry = state.plan
        // A null plan falls back to zero, showing "Retry 0 item(s)", and an itemsToRunCount of 3
        // shows "Retry 3 item(s)".
        Text("Retry ${entry?.itemsToRunCount ?: 0} item(s)")
    }
}
