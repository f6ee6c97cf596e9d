/*
 * Fills a row with a copy icon, a 6dp gap and a sample-prompt caption whose wording depends on
 * whether the dashboard is built in. It has the shape of a RowScope content lambda, so it can be
 * passed to a row-style slot; the scope argument is not used.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameren.desktop.dashboard.DashboardDescriptor

internal class PromptTextLambda(
    private val descriptor: DashboardDescriptor
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The icon has no content description, so assistive tools read only the caption.
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            if (descriptor.isBuiltIn) {
                "Sample prompt for a new dashboard"
            } else {
                "Sample prompt to tailor your dashboard"
            }
        )
    }
}
