package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.UnsupportedPlatformException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PlanViewModel(
    private val repository: SettingsRepository?,
    private val platformProvider: () -> RecorderPlatform,
    private val modelReadyCheck: () -> Boolean?,
    private val permissionChecker: SpeechPermissionChecker,
) : ViewModel() {
    private val state = MutableStateFlow(PlanState())
    /**
     * Serializes refreshes so overlapping calls cannot interleave their reads and writes of the
     * state.
     */
    private val checkMutex = Mutex()

    // Re-checks recording permissions and speech setup, then publishes the result into the state.
    private suspend fun refreshPermissions(platform: RecorderPlatform? = null): DownloadStatus = checkMutex.withLock {
        var error: String? = null
        // The previous system and permissions stay as fallbacks, so a failed platform lookup or
        // check keeps the last known values instead of clearing them.
        var resolvedOperatingSystem = state.value.downloadStatus.targetOperatingSystem
        var resolvedGrantablePermissions = state.value.downloadStatus.grantablePermissions
        val status = try {
            val target = platform ?: platformProvider()
            resolvedOperatingSystem = OperatingSystem.from(target.platformName)
            resolvedGrantablePermissions = target.grantablePermissions
            target.checkPermissions()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown before the general Exception catch, which would otherwise
            // swallow it and let a cancelled refresh keep writing state.
            throw cause
        } catch (cause: Exception) {
            error = when (cause) {
                is UnsupportedPlatformException -> "Recording works on macOS and Windows; it is not available on this system yet."
                else -> cause.message ?: "Recording permissions could not be checked."
            }
            // A null status means the check failed and permissionError holds the reason.
            null
        }
        // A throwing model check is folded into null, the same value the check may return itself.
        val modelReady = withContext(Dispatchers.IO) { runCatching { modelReadyCheck() }.getOrNull() }
        var speechError: String? = null
        val (speechAuthorized, micAuthorized) = try {
            withContext(Dispatchers.IO) {
                permissionChecker.speechRecognitionAuthorized() to permissionChecker.microphoneAuthorized()
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            speechError = "Speech setup could not be checked: " + (cause.message ?: "Try again.")
            // Any failure reports both speech and microphone as not authorized, with the reason
            // kept in speechError.
            false to false
        }
        state.update { value ->
            value.copy(
                downloadStatus = value.downloadStatus.copy(
                    refreshed = true,
                    permissionStatus = status,
                    permissionError = error,
                    speechError = speechError,
                    speechRecognitionAuthorized = speechAuthorized,
                    microphoneAuthorized = micAuthorized,
                    targetOperatingSystem = resolvedOperatingSystem,
                    grantablePermissions = resolvedGrantablePermissions,
                    speechModelReady = modelReady,
                ),
            )
        }
        state.value.downloadStatus
    }
}
