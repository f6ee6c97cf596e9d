/*
 * Shows a dialog that collects a template name, an optional note and a clear-credentials flag,
 * then passes them to onSave. The three inputs live in remembered state that belongs to this
 * dialog. On every recomposition the trimmed name is matched against existingTemplates. A match
 * changes the warning text, the button label and the tooltip, and supplies that template's id as
 * existingId. With no match, existingId is null.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.ui.navigation.TooltipTextButton

/**
 * Asks for a name + optional note to save the current workflow as a
 * WORKFLOW template. If [existingTemplates] already contains a workflow
 * with the same name (case-insensitive, trimmed), the save becomes an
 * overwrite targeting that template's id.
 */
@Composable
fun SaveWorkflowTemplateDialog(
    workflowName: String,
    existingTemplates: List<WorkflowTemplate>,
    onDismiss: () -> Unit,
    onSave: (name: String, note: String, clearSecrets: Boolean, existingId: String?) -> Unit
) {
    // Seeded from workflowName only on first composition. remember has no key here, so a later
    // change to workflowName does not reset what the user typed.
    var name by remember { mutableStateOf(workflowName) }
    var note by remember { mutableStateOf("") }
    var clearSecrets by remember { mutableStateOf(false) }

    // Recomputed on each recomposition, so the duplicate check follows every keystroke.
    val trimmedName = name.trim()
    // Both sides are trimmed and compared ignoring case, so typing "  Daily Sync " matches a
    // stored "daily sync". If several templates match, firstOrNull picks the first in list order.
    val existing = existingTemplates.firstOrNull { it.templateName.trim().equals(trimmedName, ignoreCase = true) }

    // Tapping outside the dialog and pressing Cancel both call only onDismiss, so nothing is saved
    // and the local state is dropped with the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save as Workflow Template") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "Saves this workflow's workers, settings, and connections as a reusable template (Library → My Templates → Workflows).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Template name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Note (optional)") },
                    modifier = Modifier.fillMaxWidth()
                )
                // Appears only when a match exists, which warns that confirming replaces that
                // template instead of adding a new one.
                if (existing != null) {
                    Text(
                        text = "A workflow template with this name already exists. Saving will update it.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The whole row toggles the flag, so clicking the label text works as well as
                // clicking the box. The Checkbox's own callback sets the value directly.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.clickable { clearSecrets = !clearSecrets }
                ) {
                    Checkbox(
                        checked = clearSecrets,
                        onCheckedChange = { clearSecrets = it }
                    )
                    Column {
                        Text("Clear credential values", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "Keep them for your own reuse; clear them if the template may be shared.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        },
        confirmButton = {
            TooltipTextButton(
                onClick = { onSave(trimmedName, note.trim(), clearSecrets, existing?.id) },
                tooltip = if (existing != null) "Update the existing workflow template" else "Save this workflow as a template",
                enabled = trimmedName.isNotBlank()
            ) {
                // The button is disabled while the trimmed name is blank, so a name made only of
                // spaces can't be saved. On click it sends the trimmed name, the trimmed note, the
                // flag and the matched id.
                Text(if (existing != null) "Update" else "Save")
            }
        },
        dismissButton = {
            TooltipTextButton(onClick = onDismiss, tooltip = "Close without saving") {
                Text("Cancel")
            }
        }
    )
}
