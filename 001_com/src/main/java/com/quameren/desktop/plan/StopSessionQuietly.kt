package com.quameren.desktop.plan

import com.quameren.recorder.RecordingSession

internal suspend fun stopSessionQuietly(session: RecordingSession) {
    // Any failure while stopping is ignored.
    runCatching {
        // The result is discarded; the caller cannot tell whether stopping succeeded.
        session.stop()
    }
}
