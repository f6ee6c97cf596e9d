/*
 * Turns each stored manifest into a summary for listing and drops any manifest that carries a
 * reRecordOf label. Loading the recording, parsing the start time and counting moments are each
 * wrapped in runCatching, so one broken recording leaves null fields rather than failing the whole
 * list. The finished summaries are then sorted newest first.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.timeline.MomentBuilder
import java.io.File
import java.time.Instant

/**
 * Builds recording summaries from locally stored manifests and recordings.
 */
internal object PlanRecordingIndex {
    /**
     * Returns summaries newest first, skipping sessions labelled as
     * re-recordings (`reRecordOf`).
     */
    fun buildSummaries(repository: RecordingRepository): List<PlanRecordingSummary> =
        repository.listManifests()
            .filterNot { (_, manifest) -> manifest.labels["reRecordOf"] != null }
            .map { (recordingId, manifest) ->
                val recording = runCatching { repository.loadRecording(recordingId) }.getOrNull()
                // A start time that Instant.parse rejects becomes null instead of throwing.
                val startedAt = runCatching { Instant.parse(manifest.startedAt) }.getOrNull()
                val durationMs = manifest.durationMs
                // Null when the recording failed to load or when building the timeline or its
                // moments throws; otherwise it is the number of moments MomentBuilder returns.
                val momentCount = recording?.let {
                    runCatching {
                        MomentBuilder.build(repository.buildTimeline(it), it.events).size
                    }.getOrNull()
                }
                // Narration counts either a manifest audio entry or an audio.wav file in the plan
                // directory. A missing endedAt marks the session incomplete even when the flag is
                // false. Apps takes appName, falling back to bundleId, and keeps the first
                // occurrence of each.
                PlanRecordingSummary(
                    recordingId = recordingId,
                    startedAt = startedAt,
                    durationMs = durationMs,
                    momentCount = momentCount,
                    voiceOnly = manifest.platform == "voice",
                    hasNarration = manifest.audio != null ||
                        File(repository.storage.planDirectory(recordingId), "audio.wav").isFile,
                    hasTranscript = recording?.transcript != null,
                    incomplete = manifest.endedAt == null || manifest.incomplete,
                    apps = recording?.events?.filterIsInstance<RecorderEvent.App>()
                        ?.mapNotNull { it.appName ?: it.bundleId }
                        ?.distinct()
                        ?: emptyList(),
                )
            }
            .sortedWith(NewestFirstComparator())

    /**
     * The arguments to compareValues are swapped, so a 10:00 start sorts before a 09:00 start.
     */
    private class NewestFirstComparator : Comparator<PlanRecordingSummary> {
        /**
         * Sessions without a parseable start time sort after dated recordings.
         */
        override fun compare(left: PlanRecordingSummary, right: PlanRecordingSummary): Int =
            compareValues(right.startedAt, left.startedAt)
    }
}
