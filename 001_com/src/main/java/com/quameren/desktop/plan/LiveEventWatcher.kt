package com.quameren.desktop.plan

import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.RecordingSession

/** Watches the session's live event bus for a stop request and hands it to the view model. */
internal class LiveEventWatcher(
    private val session: RecordingSession,
    private val viewModel: PlanViewModel,
) {
    suspend fun runCollectEvents() {
        // Only stop requests are acted on; other events are ignored. This suspends while the event
        // flow keeps emitting.
        session.liveEvents.collect { event ->
            if (event is RecorderEvent.StopRequested) viewModel.handleStopRequest()
        }
    }
}
