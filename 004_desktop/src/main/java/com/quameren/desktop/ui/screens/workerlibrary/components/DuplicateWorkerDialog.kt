package com.quameren.desktop.ui.screens.workerlibrary.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/**
 * Asks for the name and id of the copy of a worker version. The id follows the name
 * (lower case, dashes) until it is edited by hand. onConfirm gets (newName, newId).
 */
@Composable
fun duplicateWorkerDialog(
    workerPluginName: String,
    sourceWorkerPluginId: String,
    sourceVersionNumber: Int,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var newName by remember(sourceWorkerPluginId) { mutableStateOf("$workerPluginName copy") }
    var idEdited by remember(sourceWorkerPluginId) { mutableStateOf(false) }
    var newId by remember(sourceWorkerPluginId) { mutableStateOf(pluginIdFromName(newName)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Duplicate $workerPluginName v$sourceVersionNumber") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = newName,
                    onValueChange = {
                        newName = it
                        if (!idEdited) newId = pluginIdFromName(it)
                    },
                    label = { Text("Name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = newId,
                    onValueChange = {
                        newId = it
                        idEdited = true
                    },
                    label = { Text("Worker id") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(newName.trim(), newId.trim()) },
                enabled = newName.isNotBlank() && newId.isNotBlank() && newId.trim() != sourceWorkerPluginId,
            ) { Text("Duplicate") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

private fun pluginIdFromName(name: String): String =
    name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
