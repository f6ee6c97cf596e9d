package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.mcp.PlanAgentActivity
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class PlanViewModel(
    private val isRecordingAllowed: () -> Boolean,
    private val intervalMillis: Long,
    private val delayMillis: Long,
    private val timeoutMillis: Long,
) : ViewModel() {
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * The lambda is read only once, here; later changes reach the state only through
     * setRecordingAllowed.
     */
    private val state = MutableStateFlow(PlanState(isRecordingAllowed = isRecordingAllowed()))

    private var activeRecording: ActiveRecording? = null

    private var agentJob: Job? = null

    // Loads the pages and the overview for the current folder; a failed page load
    // keeps the previous pages and marks them as failed.
    fun syncSession() {
        val folder = currentFolder() ?: return
        viewModelScope.launch {
            // A null result, when there is no platform or it returns nothing, ends the sync
            // without touching the state.
            val pages = runCatching { recorderPlatform?.loadOverview() }
                .getOrElse { state.value.pages.copy(failed = true) }
                ?: return@launch
            val overview = modelManager?.loadSummary()
            // Drop the result if the folder changed while the loads ran.
            if (!sameFolderAs(folder)) return@launch
            state.update { current ->
                current.copy(
                    pages = pages,
                    overview = overview ?: current.overview,
                )
            }
        }
    }

    // Updates the flag in the state right away, then hands it to the store in the
    // background; failures there are ignored.
    fun setPowerSaving(powerSaving: Boolean) {
        state.update { it.copy(pages = it.pages.copy(powerSaving = powerSaving)) }
        viewModelScope.launch { runCatching { recorderPlatform?.setDetailsExpanded(powerSaving) } }
    }

    private fun finishSession() {
        val folder = currentFolder() ?: return
        viewModelScope.launch {
            // A failed or absent plan gives null, so message and updatedAt are cleared while
            // finished is still set.
            val plan = runCatching { recordingState?.loadPlan() }.getOrNull()
            // The folder may have changed while the plan was read.
            if (!sameFolderAs(folder)) return@launch
            state.update {
                it.copy(
                    message = plan?.title,
                    finished = true,
                    folderPath = folder.directory.absolutePath,
                    updatedAt = plan?.updatedAt,
                )
            }
            // Runs only when the folder is unchanged, after the finished state is stored.
            refreshDetails()
        }
    }

    private fun setAgentActivity(activity: PlanAgentActivity) {
        state.update { it.copy(agentActivity = activity) }
        // Cancelling the old timer stops it from clearing a newer activity before its own 90
        // seconds pass.
        agentJob?.cancel()
        agentJob = viewModelScope.launch {
            // Clears the activity after 90 seconds without a new one.
            delay(90_000L)
            state.update { it.copy(agentActivity = null) }
        }
    }

    fun setRecordingAllowed(allowed: Boolean) {
        state.update { it.copy(isRecordingAllowed = allowed) }
    }
}
