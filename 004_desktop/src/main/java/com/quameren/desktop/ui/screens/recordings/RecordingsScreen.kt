package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.plan.PlanRecordingView
import com.quameren.desktop.plan.DownloadStatus
import com.quameren.desktop.plan.PlanState
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.RecordingStatus
import com.quameren.recorder.PermissionStatus
import com.quameren.recorder.RecordingPermission
import com.quameren.recorder.audio.WhisperModelStore
import java.io.File
import org.koin.compose.koinInject

/**
 * The Recordings screen: record a demonstration, list the saved recordings and review one as its
 * timeline of moments.
 */
@Composable
fun RecordingsScreen(viewModel: PlanViewModel = koinInject()) {
    val state by viewModel.state.collectAsState()
    LaunchedEffect(viewModel) {
        viewModel.refreshFolderState()
        viewModel.refreshPendingRecording()
        viewModel.startMonitoring()
    }
    PlanModelConsentDialog(state, viewModel)
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).testTag("recordings-screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Recordings", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            PlanRecordingPill(state, viewModel)
            RecordButton(state, viewModel)
        }
        state.message?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::dismissMessage) { Text("OK") }
            }
        }
        (state.status as? RecordingStatus.Failed)?.let {
            Text(it.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        if (state.status == RecordingStatus.Idle || state.status is RecordingStatus.Failed) {
            SetupChecklist(state, viewModel)
        }
        state.pendingRecordingId?.let { id ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Recording $id was cut off.", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.openRecording(id) }) { Text("Open") }
                TextButton(onClick = viewModel::dismissPendingRecording) { Text("Later") }
            }
        }
        // The frame a moment row shows large.
        val fileState = remember { mutableStateOf<File?>(null) }
        fileState.value?.let { file ->
            AlertDialog(
                onDismissRequest = { fileState.value = null },
                confirmButton = { TextButton(onClick = { fileState.value = null }) { Text("Close") } },
                text = { FrameImage(file, Modifier.fillMaxWidth()) },
            )
        }
        val details = state.details
        if (details != null) {
            RecordingDetails(details, viewModel, fileState)
        } else {
            RecordingList(state, viewModel, fileState)
        }
    }
}

@Composable
private fun RecordButton(state: PlanState, viewModel: PlanViewModel) {
    when (val status = state.status) {
        is RecordingStatus.Countdown -> OutlinedButton(onClick = viewModel::cancelRecordingStart) {
            Text("Starting in ${status.secondsRemaining}… Cancel")
        }
        RecordingStatus.Idle, is RecordingStatus.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = state.screenEnabled, onCheckedChange = viewModel::setScreenEnabled)
            Text("Screen", style = MaterialTheme.typography.bodyMedium)
        }
        else -> Unit
    }
    when (state.status) {
        RecordingStatus.Idle, is RecordingStatus.Failed -> Button(
            onClick = { viewModel.startRecording() },
            enabled = state.hasActiveProject,
        ) {
            Icon(Icons.Default.FiberManualRecord, contentDescription = null)
            Text("Record")
        }
        else -> Unit
    }
}

/**
 * The recording setup checklist that starting a recording asks to complete: the OS permissions
 * still missing for the chosen mode, the microphone, and the speech model download.
 */
@Composable
private fun SetupChecklist(state: PlanState, viewModel: PlanViewModel) {
    val setup = state.downloadStatus
    if (!setup.refreshed) return
    val permissions = setup.permissionStatus
    val missing = if (permissions == null || !state.screenEnabled) {
        emptyList()
    } else {
        setup.grantablePermissions.filter { it != RecordingPermission.MICROPHONE && !it.isGranted(permissions) }
    }
    val microphoneMissing = !state.screenEnabled && !setup.microphoneAuthorized
    val modelMissing = setup.speechModelReady == false || state.progress != null
    if (setup.permissionError == null && missing.isEmpty() && !microphoneMissing && !modelMissing) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.testTag("recording-setup")) {
        Text("Recording setup", style = MaterialTheme.typography.titleSmall)
        setup.permissionError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        missing.forEach { permission ->
            PermissionRow(permission, permissions!!.of(permission), setup, viewModel)
        }
        if (microphoneMissing) {
            Text(
                "No microphone is available. " + PlanViewModel.microphoneHint(setup.targetOperatingSystem),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (modelMissing) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val progress = state.progress
                if (progress != null) {
                    Text("Downloading the speech model", style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::cancelDownload) { Text("Stop") }
                } else {
                    Text(
                        "Transcription needs the speech model " +
                            "(${WhisperModelStore.ModelSpec.DEFAULT.sizeBytes / 1_000_000} MB, from Hugging Face).",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedButton(onClick = viewModel::restorePendingState) { Text("Download") }
                }
            }
        }
    }
}

/** One missing permission: "Allow" asks the OS, and once denied "Open Settings" opens its pane. */
@Composable
private fun PermissionRow(permission: RecordingPermission, value: String, setup: DownloadStatus, viewModel: PlanViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            permission.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() } + ": " + value.replace('_', ' '),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        when (value) {
            PermissionStatus.NOT_DETERMINED -> OutlinedButton(
                onClick = { viewModel.requestPermission(permission) },
                enabled = setup.requestingPermissionType == null,
            ) { Text("Allow") }
            PermissionStatus.DENIED -> OutlinedButton(onClick = { viewModel.openPermissionSettings(permission) }) {
                Text("Open Settings")
            }
            else -> Unit
        }
    }
}

@Composable
private fun RecordingList(state: PlanState, viewModel: PlanViewModel, fileState: MutableState<File?>) {
    if (state.recordings.isEmpty()) {
        Text(
            if (state.hasActiveProject) "No recordings yet." else "Open a project to record.",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    val rows = remember(state.recordings, viewModel) { RecordingItemContent(state.recordings, viewModel, fileState) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items(state.recordings.size, key = { state.recordings[it].recordingId }) { index -> with(rows) { recordingRow(index) } }
    }
}

@Composable
private fun RecordingDetails(details: PlanRecordingView, viewModel: PlanViewModel, fileState: MutableState<File?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = viewModel::clearSelection) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        Text(
            details.recordingId + " · " + formatElapsed(details.durationMs),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        if (details.hasAudio && !details.hasTranscript) {
            OutlinedButton(onClick = viewModel::transcribe) { Text("Transcribe") }
        }
    }
    details.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    if (details.moments.isEmpty()) {
        Text("No moments in this recording.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    val rows = remember(details) { MomentItemContent(details.moments, details, fileState) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(details.moments.size, key = { details.moments[it].id }) { index -> with(rows) { momentRow(index) } }
    }
}
