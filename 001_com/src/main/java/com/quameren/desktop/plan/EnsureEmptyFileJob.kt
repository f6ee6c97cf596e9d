package com.quameren.desktop.plan

/** Creates an empty file at [PlanStorage.interruptedSeenFile] for the recording unless a file is
 * already there. A failure is returned in the result instead of being thrown. */
internal class EnsureEmptyFileJob(
    private val storage: PlanStorage,
    private val recordingId: String,
) {
    suspend fun runCreateFile(): Result<Unit?> = runCatching {
        val file = storage.interruptedSeenFile(recordingId)
        // An existing regular file is left alone, giving null instead of Unit. A directory at that
        // path makes the write fail.
        file.takeIf { !it.isFile }?.writeText("")
    }
}
