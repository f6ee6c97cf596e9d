/*
 * Chooses which download control the setup checklist shows. While progress is non-null, it shows a
 * stop button. Otherwise it shows a download button only when the model needs downloading, has no
 * last error and is not downloading. In every other state it renders nothing. Both click handlers
 * are remembered per view model.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quameren.desktop.plan.DownloadStatus
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.ui.navigation.TooltipComponents

private class SetupChecklistContent(
    private val progress: Float?,
    private val viewModel: PlanViewModel,
    private val downloadStatus: DownloadStatus,
    private val sizeMb: Long,
) {
    @Composable
    fun checklist() {
        if (progress != null) {
            TooltipComponents.TooltipTextButton(
                onClick = remember(viewModel) { PlanStopDownloadRef(viewModel) },
                text = "Stop the download; you can start it again later",
                content = RecordingsScreenLambdas.instance.stopDownloadContent,
            )
        } else if (downloadStatus.needsDownload() &&
            downloadStatus.getLastError() == null &&
            !downloadStatus.isDownloading()
        ) {
            // The tooltip shows sizeMb unchanged; for example, 150 gives "Download the 150 MB
            // speech model from Hugging Face".
            TooltipComponents.TooltipOutlinedButton(
                onClick = remember(viewModel) { PlanDownloadModelRef(viewModel) },
                text = "Download the ${sizeMb} MB speech model from Hugging Face",
                content = RecordingsScreenLambdas.instance.downloadModelContent,
            )
        }
    }
}
