package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.dashboard.DashboardDescriptor

/*
 * Inline rename row of the dashboard screen. The text field takes focus when
 * the row is shown for a dashboard.
 */
@Composable
private fun DashboardInlineRename(
    dashboard: DashboardDescriptor,
    value: String,
    error: String?,
    onValueChange: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on the dashboard id, so each dashboard shown in the row gets its own requester.
    val requester = remember(dashboard.id) { FocusRequester() }
    // Effects run after the composition is applied, so the requester is already attached to the
    // text field here. Keying on the id requests focus again whenever the row switches to another
    // dashboard.
    LaunchedEffect(dashboard.id) { requester.requestFocus() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.32f))
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("dashboard-inline-rename"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Rename dashboard", style = MaterialTheme.typography.labelLarge)
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text("Title") },
            singleLine = true,
            isError = error != null,
            modifier = Modifier
                .width(280.dp)
                .focusRequester(requester),
        )
        // The error message takes the free space; without one a spacer does.
        error?.let {
            Text(
                text = it,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.error,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall,
            )
        } ?: Spacer(Modifier.weight(1f))
        TextButton(
            onClick = onCancel,
        ) {
            androidx.compose.material3.Text(
                text = "Cancel",
            )
        }
        // Save is enabled only for a non-blank value whose trimmed form differs from the current
        // title. With title "Sales", the value " Sales " leaves Save disabled, as does "   ".
        TextButton(
            onClick = onSave,
            enabled = value.isNotBlank() && value.trim() != dashboard.title,
        ) {
            androidx.compose.material3.Text(
                text = "Save",
            )
        }
    }
}
