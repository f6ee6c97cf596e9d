package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.RecordingPermission
import com.quameren.recorder.RecordingSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.async

class PlanViewModel(
    private val settingsRepository: SettingsRepository?,
    private val analytics: AnalyticsTracker,
    private val platformProvider: () -> RecorderPlatform,
    private val uiAutomationConfiguration: () -> Boolean,
    private val delayMillis: Long,
) : ViewModel() {
    private val state = MutableStateFlow(PlanState())

    private var session: RecordingSession? = null
    private var sessionJob: Job? = null
    private var permissionJob: Job? = null
    private var downloadJob: Deferred<Unit>? = null

    fun requestPermission(type: RecordingPermission) {
        val currentStatus = state.value.status
        // Only one permission request runs at a time. Repeated calls while one is active are
        // ignored.
        if (permissionJob?.isActive == true) {
            return
        }
        // Permission requests are accepted only while preparing to record or after a request has
        // already been made.
        if (currentStatus !is RecordingStatus.PrepareRecordingState &&
            currentStatus !is RecordingStatus.PermissionRequestedState
        ) {
            return
        }

        state.update { it.copy(downloadStatus = it.downloadStatus.copy(requestingPermissionType = type)) }

        permissionJob = viewModelScope.launch {
            try {
                val status = platformProvider().requestPermission(type)
                if (!type.isGranted(status)) {
                    openPermissionSettings(type)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it. The
                // finally block still clears the flag, but refreshPermissions is skipped.
                throw e
            } catch (e: Exception) {
                setMessage(e.message ?: "Permission could not be requested. Open your system's privacy settings and try again.")
            } finally {
                state.update { it.copy(downloadStatus = it.downloadStatus.copy(requestingPermissionType = null)) }
            }
            // This runs after both a grant and a handled failure, but not after cancellation.
            refreshPermissions()
        }
    }

    /**
     * Opens the OS privacy settings pane for the given permission.
     */
    fun openPermissionSettings(permission: RecordingPermission) {
        // Every OS other than Windows is sent to the macOS System Settings URL scheme.
        val isWindows = state.value.downloadStatus.os == OperatingSystem.WINDOWS
        val command = if (isWindows) {
            listOf("explorer.exe", permission.windowsSettingsUri)
        } else {
            listOf(
                "open",
                "x-apple.systempreferences:com.apple.preference.security?${permission.settingsPane}",
            )
        }
        // The started process is not awaited; a message is shown only if the launch itself throws.
        runCatching { ProcessBuilder(command).start() }
            .onFailure {
                setMessage(
                    if (isWindows) {
                        "Open Settings → Privacy & security → Microphone and turn on " +
                            "\"Let desktop apps access your microphone\"."
                    } else {
                        "Open System Settings → Privacy & Security to update recording permissions."
                    },
                )
            }
    }

    fun retryPermission() {
        setStatus(RecordingStatus.PrepareRecordingState)
    }

    fun restorePendingState() {
        // Does nothing while a download is running or once it has finished.
        if (downloadJob?.isActive == true) return
        if (state.value.downloadStatus.isComplete) return
        startSpeechModelDownload()
    }

    fun cancelDownload() {
        // Cancelling logs SPEECH_MODEL_DOWNLOAD_CANCELLED and clears progress through the finally
        // block.
        downloadJob?.cancel()
    }

    private fun logEvent(event: AnalyticsEvent, source: String) {
        analytics.track(event, mapOf(AnalyticsKey.SOURCE.withValue(source)))
    }

    private fun startSpeechModelDownload() {
        state.update {
            it.copy(
                progress = 0f,
                downloadError = null,
            )
        }
        logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_STARTED, "checklist")

        downloadJob = viewModelScope.async(Dispatchers.IO) {
            try {
                // Starting at -1 makes the first callback publish for any progress of 0 or more.
                var lastPct = -1
                speechModelPermissionChecker.runWithProgress { progress ->
                    // Publishes progress only when it moves by at least half a percent.
                    val pct = (progress * 200).toInt()
                    if (pct != lastPct) {
                        lastPct = pct
                        state.update {
                            it.copy(
                                progress = progress,
                            )
                        }
                    }
                }
                logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_COMPLETED, "checklist")
            } catch (e: CancellationException) {
                logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_CANCELLED, "checklist")
                // Rethrowing skips refreshPermissions but still resets progress.
                throw e
            } catch (e: Exception) {
                logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_FAILED, "checklist")
                setMessage("The speech model download failed: ${e.message ?: "Try again."}")
            } finally {
                // Progress is cleared after completion, failure and cancellation alike.
                state.update {
                    it.copy(
                        progress = null,
                    )
                }
            }
            refreshPermissions()
        }
    }

}
