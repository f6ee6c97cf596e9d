package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata
import com.quameren.desktop.ui.screens.workerdesigner.GradleStatus
import com.quameren.desktop.ui.screens.workerdesigner.JdkStatus
import com.quameren.desktop.ui.screens.workerdesigner.PluginSidebarState

/** One row of the sidebar list; the row's menu opens the folder or asks to delete. */
@Composable
internal fun PluginListItem(
    workerPlugin: WorkerPluginMetadata,
    isSelected: Boolean,
    onClick: () -> Unit,
    onRequestDelete: () -> Unit,
    onOpenFolder: () -> Unit,
) {
    val showMenu = remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        color = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
    ) {
        PluginListItemContent(workerPlugin, isSelected, showMenu, onOpenFolder, onRequestDelete).invoke()
    }
}

/**
 * Lists the worker sources with a New button. Delete first marks the plugin as pending and asks
 * for confirmation; only the confirmation calls onPluginDelete.
 */
@Composable
fun WorkerBrowserSidebar(
    state: PluginSidebarState,
    selectedPluginId: String?,
    onPluginSelect: (String) -> Unit,
    onNewPlugin: () -> Unit,
    onPluginDelete: (String) -> Unit,
    onPluginOpenFolder: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val pluginIdPendingDelete = remember { mutableStateOf<String?>(null) }
    pluginIdPendingDelete.value?.let { pendingId ->
        val name = state.plugins.firstOrNull { it.workerPluginId == pendingId }?.displayName ?: pendingId
        AlertDialog(
            onDismissRequest = { pluginIdPendingDelete.value = null },
            title = { Text("Delete worker source?") },
            text = { Text("\"$name\" and its files will be deleted.") },
            confirmButton = {
                Button(
                    onClick = {
                        pluginIdPendingDelete.value = null
                        onPluginDelete(pendingId)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pluginIdPendingDelete.value = null }) { Text("Cancel") } },
        )
    }
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Worker sources", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                TextButton(onClick = onNewPlugin) { Text("New") }
            }
            if (state.isLoading) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                val itemContent = WorkerBrowserSidebarItemContent(
                    items = state.plugins,
                    selectedPluginId = selectedPluginId,
                    onPluginSelected = onPluginSelect,
                    onOpenPluginFolder = { onPluginOpenFolder(it.workerPluginId) },
                    pluginIdPendingDelete = pluginIdPendingDelete,
                )
                LazyColumn {
                    items(state.plugins.size, key = { state.plugins[it].workerPluginId }) { index -> itemContent.invoke(this, index) }
                }
            }
        }
    }
}

/** Shown in place of the editor while no worker source is selected. */
@Composable
fun WorkerLandingPage(
    onNewPlugin: () -> Unit,
    message: String,
    ctaText: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onNewPlugin) { Text(ctaText) }
    }
}

/** Asks for the name of a new worker source; confirm is enabled once a name is typed. */
@Composable
fun NewPluginDialog(
    name: String,
    onNameChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New worker source") },
        text = { OutlinedTextField(value = name, onValueChange = onNameChange, label = { Text("Name") }, singleLine = true) },
        confirmButton = { Button(onClick = onConfirm, enabled = name.isNotBlank()) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Shows what the worker build still lacks (JDK, Gradle) with the ways to get it. */
@Composable
fun BuildSetupDialog(
    jdkStatus: JdkStatus,
    gradleStatus: GradleStatus,
    onRecheckJdk: () -> Unit,
    onDownloadGradle: () -> Unit,
    onBuildAnyway: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Build setup") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        when (jdkStatus) {
                            JdkStatus.Checking -> "JDK: checking..."
                            is JdkStatus.Installed -> "JDK: ${jdkStatus.version} (${jdkStatus.path})"
                            JdkStatus.NotFound -> "JDK: not found. Install JDK 21 or newer."
                            is JdkStatus.Error -> "JDK: ${jdkStatus.message}"
                        },
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onRecheckJdk) { Text("Recheck") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        when (gradleStatus) {
                            GradleStatus.Checking -> "Gradle: checking..."
                            is GradleStatus.Installed -> "Gradle: ${gradleStatus.version}"
                            GradleStatus.NotFound -> "Gradle: not found"
                            is GradleStatus.Downloading -> "Gradle: downloading ${gradleStatus.version}..."
                            is GradleStatus.Downloaded -> "Gradle: ${gradleStatus.version} downloaded"
                            is GradleStatus.Error -> "Gradle: ${gradleStatus.message}"
                        },
                        modifier = Modifier.weight(1f),
                    )
                    if (gradleStatus is GradleStatus.NotFound || gradleStatus is GradleStatus.Error) {
                        TextButton(onClick = onDownloadGradle) { Text("Download") }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onBuildAnyway) { Text("Build anyway") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
