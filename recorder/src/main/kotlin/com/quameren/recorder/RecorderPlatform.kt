package com.quameren.recorder

import com.quameren.recorder.platform.RecorderPlatforms
import java.io.File
import java.nio.file.Path

/**
 * The operating system side of a recording: screen frames, input events and the privacy
 * permissions they need. [RecordingSession] drives it through [startCapture].
 */
interface RecorderPlatform {
    /** Short OS name, e.g. "macos", "windows" or "linux". */
    val platformName: String

    /** Permissions that the user can grant on this OS. */
    val grantablePermissions: List<RecordingPermission>

    fun checkPermissions(): PermissionStatus

    /** Asks the OS for [permission] and returns the status afterwards. */
    suspend fun requestPermission(permission: RecordingPermission): PermissionStatus

    /**
     * Starts capturing. Every event the platform sees goes to [emit], stamped with [clock]
     * (milliseconds of session time). Frames are written as PNG files into [CaptureConfig.frameDir].
     */
    fun startCapture(config: CaptureConfig, clock: () -> Long, emit: (RecorderEvent) -> Unit): Capture

    /** A running capture. */
    interface Capture {
        fun pause()
        fun resume()
        fun close()
    }

    companion object {
        /** The platform of this machine, made on first use. */
        val global: RecorderPlatform by lazy { createPlatform() }
    }
}

/** The recorder platform for the current OS; see [RecorderPlatforms.forCurrentOs]. */
fun createPlatform(
    dataDir: Path = Path.of(System.getProperty("user.home"), ".ipek"),
    recordingsDir: Path? = null,
): RecorderPlatform = RecorderPlatforms.forCurrentOs(dataDir, recordingsDir)

/** Recording is not possible on this system. */
class UnsupportedPlatformException(
    message: String = "Recording works on macOS and Windows",
) : Exception(message)

/** What [RecorderPlatform.startCapture] records. */
data class CaptureConfig(
    val recordingName: String,
    /** Where frame PNGs go; null records no frames. */
    val frameDir: Path? = null,
) {
    constructor(recordingName: String, frameDir: File?) : this(recordingName, frameDir?.toPath())
}

/** A privacy permission a recording may need. */
enum class RecordingPermission(
    /** The pane id under `com.apple.preference.security` in macOS System Settings. */
    val settingsPane: String,
    /** The `ms-settings:` page in Windows Settings. */
    val windowsSettingsUri: String,
) {
    SCREEN_RECORDING("Privacy_ScreenCapture", "ms-settings:privacy-graphicscaptureprogrammatic"),
    ACCESSIBILITY("Privacy_Accessibility", "ms-settings:privacy"),
    INPUT_MONITORING("Privacy_ListenEvent", "ms-settings:privacy"),
    MICROPHONE("Privacy_Microphone", "ms-settings:privacy-microphone"),
    ;

    fun isGranted(status: PermissionStatus): Boolean = PermissionStatus.isOk(status.of(this))
}

/**
 * The state of each permission: [AUTHORIZED], [DENIED], [NOT_DETERMINED], [NOT_REQUIRED] (this
 * OS asks for nothing) or [UNAVAILABLE] (the device or capture is missing).
 */
data class PermissionStatus(
    val screenRecording: String,
    val accessibility: String,
    val inputMonitoring: String,
    val microphone: String,
) {
    fun of(permission: RecordingPermission): String = when (permission) {
        RecordingPermission.SCREEN_RECORDING -> screenRecording
        RecordingPermission.ACCESSIBILITY -> accessibility
        RecordingPermission.INPUT_MONITORING -> inputMonitoring
        RecordingPermission.MICROPHONE -> microphone
    }

    /** Whether screen and input can be recorded (the microphone is checked on its own). */
    val canRecord: Boolean
        get() = isOk(screenRecording) && isOk(accessibility) && isOk(inputMonitoring)

    companion object {
        const val AUTHORIZED = "authorized"
        const val DENIED = "denied"
        const val NOT_DETERMINED = "not_determined"
        const val NOT_REQUIRED = "not_required"
        const val UNAVAILABLE = "unavailable"

        internal fun isOk(value: String) = value == AUTHORIZED || value == NOT_REQUIRED
    }
}
