package com.quameren.desktop.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.catalog.ImportSummary
import com.quameren.desktop.ui.navigation.tooltipTextButton

// Lists what a newly added workflow still needs before it can run.
@Composable
private fun WorkflowSetupChecklistDialog(workflowName: String, checklist: ImportSummary, onDismiss: () -> Unit, onBackToWorkflow: (() -> Unit)?) {
    // With no back-navigation handler there is only a Close button and no dismiss button;
    // otherwise the dialog offers both going to the workflow and staying.
    AlertDialog(onDismiss, confirmButton = {
        if (onBackToWorkflow != null) tooltipTextButton(onClick = onBackToWorkflow, tooltip = "Go to the workflow you just added", text = { Text("Go to workflow") })
        else tooltipTextButton(onClick = onDismiss, tooltip = "Close this checklist", text = { Text("Close") })
    }, dismissButton = {
        if (onBackToWorkflow != null) tooltipTextButton(onClick = onDismiss, tooltip = "Close this checklist and stay in the Library", text = { Text("Stay in Library") })
    }, title = { Text("\u201c$workflowName\u201d added") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each section is hidden when its list is empty.
            if (checklist.workers.isNotEmpty()) {
                Text("Workers", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                checklist.workers.forEach { worker ->
                    Text("\u2022 ${worker.name} v${worker.version} \u2014 ${worker.summary}", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (checklist.beforeRunning.isNotEmpty()) {
                Text("Before running", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // A blank label falls back to the parameter path joined with dots, so a path of
                // "input" and "dir" shows as "input.dir".
                checklist.beforeRunning.forEach { req ->
                    val what = req.label.ifBlank { req.paramPath.joinToString(".") }
                    Text("• Enter $what (worker ${req.worker})", style = MaterialTheme.typography.bodySmall)
                }
            }
            // A null samples value hides this section entirely.
            checklist.samples?.let { sname ->
                Text("Samples", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text("Copied into $sname — the workflow runs on them out of the box; rebind to your real data afterwards.", style = MaterialTheme.typography.bodySmall)
            }
            if (checklist.notes.isNotEmpty()) {
                Text("Notes", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                checklist.notes.forEach { note -> Text("• $note", style = MaterialTheme.typography.bodySmall) }
            }
            // Shown only when every section above is hidden, so this condition must mirror those
            // four checks; a new section needs adding here too.
            if (checklist.workers.isEmpty() && checklist.beforeRunning.isEmpty() && checklist.samples == null && checklist.notes.isEmpty()) {
                Text("No further setup needed — the workflow is ready to run.", style = MaterialTheme.typography.bodySmall)
            }
        }
    })
}
