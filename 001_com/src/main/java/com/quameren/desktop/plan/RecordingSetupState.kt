package com.quameren.desktop.plan

import com.quameren.recorder.PermissionStatus
import com.quameren.recorder.RecordingPermission

/**
 * Nothing reports ready until checked is true.
 */
data class RecordingSetupState(
    val checked: Boolean = false,
    val permissions: PermissionStatus? = null,
    val permissionError: String? = null,
    val softwareError: String? = null,
    val whisperInstalled: Boolean = false,
    val modelInstalled: Boolean = false,
    val requestingPermission: RecordingPermission? = null,
    /** The host OS. */
    val host: ShortcutPlatform = ShortcutPlatform.MAC,
    /** The permissions that can be granted on this host (see [forHost]). */
    val grantablePermissions: List<RecordingPermission> = RecordingPermission.entries,
    /** Whether a default input device exists; null while unknown. */
    val microphoneFound: Boolean? = null,
) {
    // In strict mode a missing microphone skips the software and microphone
    // checks, but the permissions must report canRecord; outside strict mode
    // a missing microphone blocks recording.
    fun isReadyToRecord(strict: Boolean): Boolean {
        // Only a microphone known to be absent counts; null (unknown) does not.
        val inputMissing = strict && microphoneFound == false
        return checked &&
            permissionError == null &&
            requestingPermission == null &&
            (inputMissing ||
                (
                    softwareError == null &&
                        whisperInstalled &&
                        modelInstalled &&
                        permissions?.microphone == "authorized"
                )) &&
            (!strict || permissions?.canRecord == true) &&
            (strict || microphoneFound != false)
    }

    companion object {
        /**
         * Baseline for the given host: on Windows only the microphone is
         * grantable, elsewhere every permission is.
         */
        fun forHost(host: ShortcutPlatform) =
            RecordingSetupState(
                host = host,
                grantablePermissions =
                    if (host == ShortcutPlatform.WINDOWS) listOf(RecordingPermission.MICROPHONE)
                    else RecordingPermission.entries,
            )
    }
}
