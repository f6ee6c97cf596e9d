package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.quameren.desktop.data.update.UpdateInfo
import kotlinx.coroutines.launch

/**
 * Offers the new version: its release notes, a download that is checked against the published
 * checksum and then shown in its folder, the release page, or Later.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onLater: () -> Unit,
) {
    val state = remember(info.version) { mutableStateOf<UpdateState>(UpdateState.IdleState) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onLater,
        title = UpdateDialogLambdas.titleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ipek ${info.version} is available.", style = MaterialTheme.typography.bodyMedium)
                Column(Modifier.heightIn(max = 320.dp)) { updateDialogTextContent(info)() }
                when (val current = state.value) {
                    is UpdateState.DownloadingState ->
                        LinearProgressIndicator(progress = { current.progress }, modifier = Modifier.fillMaxWidth())
                    is UpdateState.ErrorState ->
                        Text(current.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    UpdateState.DoneState ->
                        Text("The download is ready in your Downloads folder.", style = MaterialTheme.typography.bodySmall)
                    UpdateState.IdleState -> Unit
                }
            }
        },
        confirmButton = {
            when (state.value) {
                is UpdateState.DownloadingState -> Button(onClick = {}, enabled = false, content = UpdateDialogLambdas.downloadingText)
                UpdateState.DoneState -> Button(onClick = onLater, content = UpdateDialogLambdas.closeButton)
                else -> Button(
                    onClick = { scope.launch(block = updateDownloadCoroutine(info, state)) },
                    content = UpdateDialogLambdas.downloadButton,
                )
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { uriHandler.openUri(info.htmlUrl) }, content = UpdateDialogLambdas.openReleaseButton)
                TextButton(onClick = onLater, content = UpdateDialogLambdas.laterButton)
            }
        },
    )
}
