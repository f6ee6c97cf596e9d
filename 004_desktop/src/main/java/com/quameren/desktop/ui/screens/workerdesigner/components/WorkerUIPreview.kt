package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.screens.workerdesigner.WorkerPluginCodeParser

/**
 * Previews the configuration a worker source declares: its parameters as the canvas would list
 * them, read from the source text by WorkerPluginCodeParser, with the parser's diagnostics.
 */
@Composable
fun WorkerUIPreview(
    pluginCode: String?,
    modifier: Modifier = Modifier,
) {
    if (pluginCode == null) {
        EmptyCodePlaceholder(modifier = modifier)
        return
    }
    val parsed = remember(pluginCode) { WorkerPluginCodeParser.parseWithDiagnostics(pluginCode) }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val schema = parsed.schema
        if (schema == null) {
            Text("No @WorkerPlugin declaration found in the source.", color = MaterialTheme.colorScheme.error)
        } else {
            val defaults = WorkerPluginCodeParser.getDefaultParameters(schema)
            schema.paramFields.sortedBy { it.order }.forEach { field ->
                Column {
                    Text(field.displayName, style = MaterialTheme.typography.bodyMedium)
                    if (field.description.isNotBlank()) {
                        Text(field.description, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(
                        "${field.propertyName} = ${defaults[field.propertyName]}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        parsed.diagnostics.forEach { diagnostic ->
            Text("${diagnostic.annotation}.${diagnostic.parameter}: ${diagnostic.message}", color = MaterialTheme.colorScheme.error)
        }
    }
}
