package com.quameren.desktop.plan

// A single step of a recording to record again: [recordingId] names the recording,
// [stepId] the step within it.
data class ReRecordTarget(
    val recordingId: String,
    val stepId: String,
)
