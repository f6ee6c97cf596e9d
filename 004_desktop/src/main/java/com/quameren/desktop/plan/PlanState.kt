package com.quameren.desktop.plan

import com.quameren.desktop.mcp.PlanAgentActivity
import com.quameren.recorder.PermissionStatus
import com.quameren.recorder.RecordingPermission
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.audio.JavaSoundAudioCapture
import com.quameren.recorder.audio.WhisperModelStore

/**
 * What the plan overview and the Recordings screen show. Every field has a default, so PlanState()
 * is the starting state: nothing recording, screen capture on, no project loaded.
 */
data class PlanState(
    val osName: OperatingSystem = OperatingSystem.current(),
    val isRecordingAllowed: Boolean = true,
    val showGuide: Boolean = false,
    val recordingHintDismissed: Boolean = false,
    val recordings: List<PlanRecordingSummary> = emptyList(),
    val documentText: String? = null,
    val documentTimestamp: Long? = null,
    val hasActiveProject: Boolean = false,
    val activeFolderPath: String? = null,
    val activity: ProjectActivityState = ProjectActivityState(),
    val summary: PlanDetails = PlanDetails(),
    val message: String? = null,
    val agentActivity: PlanAgentActivity? = null,
    val status: RecordingStatus = RecordingStatus.Idle,
    val screenEnabled: Boolean = true,
    val meterLevel: Float = 0f,
    val downloadStatus: DownloadStatus = DownloadStatus(),
    val transcriptionRecordingId: String? = null,
    val modelSpec: WhisperModelStore.ModelSpec? = null,
    /** Speech model download progress; null while no download runs. */
    val progress: Float? = null,
    val downloadError: String? = null,
    val details: PlanRecordingView? = null,
    val lastSelectedId: String? = null,
    val pendingRecordingId: String? = null,
    val lastTranscript: String? = null,
    val recorderError: String? = null,
    val notice: String? = null,
)

/** Where recording stands. */
sealed interface RecordingStatus {
    data object Idle : RecordingStatus

    data object Starting : RecordingStatus

    data class Countdown(val secondsRemaining: Int, val voiceOnly: Boolean) : RecordingStatus

    data class Recording(
        val recordingId: String,
        val startedAt: Long,
        val paused: Boolean,
        val stats: RecordingSession.LiveStats,
        val mode: RecordingMode,
        val request: ReRecordTarget? = null,
        /** Wall time of the pause still in progress; null while running. */
        val pausedSince: Long? = null,
        /** Paused time of the pauses already ended. */
        val pausedMs: Long = 0L,
    ) : RecordingStatus {
        /** Recorded time at [now], paused time left out. */
        fun elapsedAt(now: Long): Long = ((pausedSince ?: now) - startedAt - pausedMs).coerceAtLeast(0L)
    }

    data object Stopped : RecordingStatus

    /** [progress] is null while indeterminate. */
    data class Processing(val recordingId: String, val label: String, val progress: Float?) : RecordingStatus

    data class Failed(val message: String) : RecordingStatus
}

enum class RecordingMode { SCREEN, VOICE }

enum class OperatingSystem {
    MACOS, WINDOWS, LINUX, OTHER;

    companion object {
        fun current(): OperatingSystem = from(System.getProperty("os.name").orEmpty())

        /** Reads an os.name value or a recorder platform name ("macos", "windows", "linux"). */
        fun from(name: String): OperatingSystem = name.lowercase().let {
            when {
                it.startsWith("mac") -> MACOS
                it.startsWith("windows") -> WINDOWS
                it.startsWith("linux") -> LINUX
                else -> OTHER
            }
        }
    }
}

/** The recording setup: OS permissions, speech setup and the speech model. */
data class DownloadStatus(
    /** Nothing reports ready until the first check ran. */
    val refreshed: Boolean = false,
    val permissionStatus: PermissionStatus? = null,
    val permissionError: String? = null,
    val speechError: String? = null,
    val speechRecognitionAuthorized: Boolean = false,
    val microphoneAuthorized: Boolean = false,
    val targetOperatingSystem: OperatingSystem = OperatingSystem.current(),
    val grantablePermissions: List<RecordingPermission> = RecordingPermission.entries,
    /** Null while unknown. */
    val speechModelReady: Boolean? = null,
    val requestingPermissionType: RecordingPermission? = null,
) {
    /**
     * A screen recording needs screen and input capture; a voice recording needs the microphone.
     */
    fun isComplete(screen: Boolean): Boolean =
        refreshed && permissionError == null && requestingPermissionType == null &&
            if (screen) permissionStatus?.canRecord == true else microphoneAuthorized
}

/** Speech setup checks of the host. */
interface SpeechPermissionChecker {
    fun speechRecognitionAuthorized(): Boolean

    fun microphoneAuthorized(): Boolean

    fun isGranted(): Boolean = speechRecognitionAuthorized() && microphoneAuthorized()

    companion object {
        /**
         * Speech is turned into text on this machine by whisper.cpp, which needs no OS grant; the
         * microphone counts as authorized when Java Sound finds an input.
         */
        fun forCurrentOs(): SpeechPermissionChecker = object : SpeechPermissionChecker {
            override fun speechRecognitionAuthorized(): Boolean = true

            override fun microphoneAuthorized(): Boolean = JavaSoundAudioCapture.inputAvailable()
        }
    }
}
