package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.usecases.workertest.WorkerTestAssertion
import com.quameren.desktop.domain.usecases.workertest.WorkerTestDatastoreMode
import com.quameren.desktop.domain.usecases.workertest.WorkerTestExecutionStatus
import com.quameren.desktop.ui.screens.workerdesigner.WorkerTestUiState
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import com.quameren.workerplugin.sdk.domain.WorkerTimeoutOverrideMode
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * The Test tab: picks input files per port, edits parameters, the execution policy and the
 * assertions, runs or stops the worker test,
 * manages fixtures, switches the datastore mode and lists reports with their output artifacts.
 * Every change goes out through the callbacks; the panel keeps only the fixture name being typed.
 */
@Composable
fun WorkerTestPanel(
    state: WorkerTestUiState,
    onAddPaths: (String, List<String>) -> Unit,
    onRemovePath: (String, String) -> Unit,
    onParameterChange: (String, Any) -> Unit,
    onExecutionPolicyChange: (WorkerExecutionPolicy) -> Unit,
    onAssertionsChange: (List<WorkerTestAssertion>) -> Unit,
    onRun: () -> Unit,
    onStop: () -> Unit,
    onBuildAndInstall: () -> Unit,
    onLoadFixture: (String) -> Unit,
    onSaveFixture: (String) -> Unit,
    onDeleteFixture: (String) -> Unit,
    onSelectReport: (String) -> Unit,
    onOpenRunFolder: (String) -> Unit,
    onOpenArtifact: (String, String) -> Unit,
    onDatastoreModeChange: (WorkerTestDatastoreMode) -> Unit,
    onConfirmLargeDatastoreSnapshot: (Boolean) -> Unit,
    onRefreshDatastoreCandidate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        state.driftWarnings.forEach { Text(it, color = MaterialTheme.colorScheme.error) }

        // Without an installed target there is nothing to run; building installs one.
        if (state.targetRuntimeId == null) {
            Text("Build and install this worker to test it.")
            Button(onClick = onBuildAndInstall) { Text("Build and install") }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onRun, enabled = state.canRun) { Text("Run test") }
            OutlinedButton(onClick = onStop, enabled = state.isRunning) { Text("Stop") }
        }

        Text("Inputs", style = MaterialTheme.typography.titleSmall)
        state.inputPorts.forEach { port ->
            Text("${port.label}${if (port.required) " *" else ""} (${port.cardinality})")
            state.selectedPaths[port.id].orEmpty().forEach { path ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(path, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { onRemovePath(port.id, path) }) { Text("Remove") }
                }
            }
            TextButton(onClick = {
                val dialog = FileDialog(null as Frame?, "Add files for ${port.label}", FileDialog.LOAD)
                dialog.isMultipleMode = true
                dialog.isVisible = true
                val picked = dialog.files.orEmpty().map(File::getAbsolutePath)
                if (picked.isNotEmpty()) onAddPaths(port.id, picked)
            }) { Text("Add files") }
        }

        if (state.parameters.isNotEmpty()) {
            Text("Parameters", style = MaterialTheme.typography.titleSmall)
            state.parameters.forEach { (name, value) ->
                OutlinedTextField(
                    value = value?.toString().orEmpty(),
                    onValueChange = { onParameterChange(name, it) },
                    label = { Text(name) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        Text("Execution policy", style = MaterialTheme.typography.titleSmall)
        val policy = state.executionPolicy
        TimeoutPolicyRow(
            label = "Stall timeout",
            mode = policy.stallTimeoutMode,
            seconds = policy.stallTimeoutSeconds,
            onChange = { mode, seconds -> onExecutionPolicyChange(policy.copy(stallTimeoutMode = mode, stallTimeoutSeconds = seconds)) },
        )
        TimeoutPolicyRow(
            label = "Total timeout",
            mode = policy.totalTimeoutMode,
            seconds = policy.totalTimeoutSeconds,
            onChange = { mode, seconds -> onExecutionPolicyChange(policy.copy(totalTimeoutMode = mode, totalTimeoutSeconds = seconds)) },
        )

        Text("Assertions", style = MaterialTheme.typography.titleSmall)
        state.assertions.forEachIndexed { index, assertion ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { AssertionsEditorLabel(assertion.toString()) }
                TextButton(onClick = { onAssertionsChange(state.assertions.filterIndexed { i, _ -> i != index }) }) { Text("Remove") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Expect status:", style = MaterialTheme.typography.bodySmall)
            WorkerTestExecutionStatus.entries.forEach { status ->
                TextButton(onClick = { onAssertionsChange(state.assertions + WorkerTestAssertion.StatusIs(status)) }) {
                    EnumPickerOption(status)
                }
            }
        }

        Text("Project DB", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WorkerTestDatastoreMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.datastoreMode == mode,
                    onClick = { onDatastoreModeChange(mode) },
                    label = { Text(mode.name.lowercase().replace('_', ' ')) },
                )
            }
            TextButton(onClick = onRefreshDatastoreCandidate) { Text("Refresh") }
        }
        state.datastoreCandidate?.let { candidate ->
            candidate.unavailableReason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (candidate.requiresLargeConfirmation) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.Checkbox(
                        checked = state.confirmLargeDatastoreSnapshot,
                        onCheckedChange = onConfirmLargeDatastoreSnapshot,
                    )
                    Text("Copy the large project DB for this test")
                }
            }
        }

        Text("Fixtures", style = MaterialTheme.typography.titleSmall)
        // Typed afresh for each worker under test.
        var fixtureName by remember(state.targetRuntimeId) { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = fixtureName,
                onValueChange = { fixtureName = it },
                label = { Text("Fixture name") },
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(onClick = { onSaveFixture(fixtureName.trim()) }, enabled = fixtureName.isNotBlank()) { Text("Save") }
        }
        state.fixtures.forEach { fixture ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (fixture.name == state.selectedFixture) Text("▶ ")
                androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { FixtureSummary(fixture) }
                TextButton(onClick = { onLoadFixture(fixture.name) }) { Text("Load") }
                TextButton(onClick = { onDeleteFixture(fixture.name) }, content = ComposableSingletonsWorkerTestPanelKt.deleteButtonContent)
            }
        }

        Text("Results", style = MaterialTheme.typography.titleSmall)
        state.lastReport?.let { report ->
            Text("${report.displayName}: ${report.status} (${report.durationMs} ms)")
            (report.error ?: report.message)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            report.outputs.forEach { output ->
                output.artifacts.forEach { artifact ->
                    TextButton(onClick = { onOpenArtifact(report.testRunId, artifact.runRelativePath) }) {
                        Text("${output.label}: ${artifact.runRelativePath}")
                    }
                }
            }
            report.debugArtifacts.forEach { artifact ->
                TextButton(onClick = { onOpenArtifact(report.testRunId, artifact.runRelativePath) }) {
                    Text("debug: ${artifact.runRelativePath} (${artifact.sizeBytes} bytes)")
                }
            }
            TextButton(
                onClick = { onOpenRunFolder(report.testRunId) },
                content = ComposableSingletonsWorkerTestPanelKt.openFolderButtonContent,
            )
        }
        state.recentRuns.forEach { run ->
            TextButton(onClick = { onSelectReport(run.testRunId) }) { Text("${run.testRunId} · ${run.status}") }
        }
    }
}

/** One timeout of the execution policy: inherit, custom seconds or disabled. */
@Composable
private fun TimeoutPolicyRow(
    label: String,
    mode: WorkerTimeoutOverrideMode,
    seconds: Long,
    onChange: (WorkerTimeoutOverrideMode, Long) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, modifier = Modifier.weight(1f))
        WorkerTimeoutOverrideMode.entries.forEach { option ->
            FilterChip(selected = mode == option, onClick = { onChange(option, seconds) }, label = { TimeoutOverrideLabel(option) })
        }
        if (mode == WorkerTimeoutOverrideMode.CUSTOM) {
            // The policy refuses a non-positive number of seconds, so only positive input is sent.
            OutlinedTextField(
                value = seconds.toString(),
                onValueChange = { text -> text.toLongOrNull()?.takeIf { it > 0 }?.let { onChange(mode, it) } },
                label = { Text("seconds") },
                singleLine = true,
                modifier = Modifier.width(120.dp),
            )
        }
    }
}
