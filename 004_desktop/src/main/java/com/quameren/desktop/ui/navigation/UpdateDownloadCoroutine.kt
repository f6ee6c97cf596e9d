/*
 * Creates the coroutine block that starts an update download and maps each callback onto the
 * shared UpdateState. Progress becomes DownloadingState and an error message becomes ErrorState. A
 * ready file becomes DoneState, then the worker Gradle daemons are stopped and the file is
 * revealed in its folder.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.data.update.UpdateInfo
import com.quameren.desktop.workerplugins.gradle.WorkerGradleDaemons
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Passes the UpdateInfo fields to startDownload unchanged. The callbacks write only through
 * setDownloadState.
 */
internal fun updateDownloadCoroutine(
    info: UpdateInfo,
    state: MutableState<UpdateState>,
): suspend CoroutineScope.() -> Unit = {
    startDownload(
        downloadUrl = info.downloadUrl,
        assetName = info.assetName,
        version = info.version,
        expectedSha256 = info.expectedSha256,
        onProgress = { p -> updateProgress(state, p) },
        onFileReady = { f -> onFileReady(state, f) },
        onError = { msg -> setStatusMessage(state, msg) },
    )
}

private fun updateProgress(state: MutableState<UpdateState>, p: Float) {
    // Each progress value replaces the state with a new DownloadingState carrying that fraction.
    setDownloadState(state, UpdateState.DownloadingState(p))
}

/**
 * DoneState is set before the daemons are stopped and the file is revealed.
 */
private fun onFileReady(state: MutableState<UpdateState>, f: File) {
    setDownloadState(state, UpdateState.DoneState)
    WorkerGradleDaemons.stopBeforeUpdate()
    f.revealInFolder()
}

private fun setStatusMessage(state: MutableState<UpdateState>, msg: String) {
    // The message goes into ErrorState unchanged.
    setDownloadState(state, UpdateState.ErrorState(msg))
}
