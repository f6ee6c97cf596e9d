/*
 * Gathers into one immutable value the recording status and setup, the plan document and when it
 * was loaded, the past recordings, project progress and agent activity.
 */
package com.quameren.desktop.plan

import com.quameren.desktop.mcp.PlanAgentActivity
import com.quameren.recorder.audio.WhisperModelStore

/**
 * Every field has a default, so PlanUiState() starts idle with no document loaded and screen
 * capture on. As a data class, a change is made with copy() and named fields, and two snapshots
 * with the same values compare equal.
 */
data class PlanUiState(
    val recording: RecordingState = RecordingState.Idle,
    val readyRecordingId: String? = null,
    val recordScreen: Boolean = true,
    val micLevel: Float = 0f,
    val modelConsent: WhisperModelStore.ModelSpec? = null,
    val speechModelProgress: Float? = null,
    val recordingSetup: RecordingSetupState = RecordingSetupState(),
    val viewing: InputPortItem? = null,
    val interruptedRecordingId: String? = null,
    val message: String? = null,
    val recordings: List<PlanRecordingSummary> = emptyList(),
    val document: String? = null,
    val documentLoaded: Boolean = false,
    val documentProjectRoot: String? = null,
    val overviewShowsGuide: Boolean = false,
    val documentUpdatedAt: Long? = null,
    val projectActivity: ProjectActivityState = ProjectActivityState(),
    val setupProgress: ProjectSetupProgress = ProjectSetupProgress(),
    val activity: PlanAgentActivity? = null,
    val recordingHintDismissed: Boolean = false,
)
