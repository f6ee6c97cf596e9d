/*
 * Reads and writes the recordings kept under plan storage: it lists their manifests, loads
 * recordings and their review files, saves reviews, builds timelines and reviewed plans, and
 * deletes recording directories. buildPlan loads a recording and its review, then builds plans for
 * the recordings named in `reRecordedBy`. It hands those replacement plans and the timeline to
 * PlanBuilder. Built timelines go into a cache in the companion object, so every repository
 * instance shares them. Reviews are read and written with the shared `json` settings.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.Recording
import com.quameren.recorder.RecordingManifest
import com.quameren.recorder.Recordings
import com.quameren.recorder.timeline.Timeline
import com.quameren.recorder.timeline.TimelineBuilder

import java.io.File
import java.io.FileFilter
import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class RecordingRepository(val storage: PlanStorage) {
    /**
     * Cache key for a built timeline: a change in the directory, the end time or the transcript
     * segment count gives a new key, so a new timeline is built.
     */
    private data class TimelineKey(
        val dir: String,
        val endedAt: String?,
        val transcriptSegments: Int,
    )

    /**
     * A directory whose manifest fails to load is skipped, not reported. The rest are sorted
     * newest first by startedAt.
     */
    fun listManifests(): List<Pair<String, RecordingManifest>> =
        storage.recordingsDirectory()
            .listFiles(FileFilter { it.isDirectory })
            .orEmpty()
            .mapNotNull { dir ->
                runCatching { dir.name to Recordings.load(dir.toPath()).manifest }.getOrNull()
            }
            .sortedByDescending { it.second.startedAt }

    /**
     * The id is checked first, so an invalid id never becomes a file path.
     */
    fun hasManifest(recordingId: String): Boolean =
        PlanStorage.isValidPlanId(recordingId) && File(storage.planDirectory(recordingId), "manifest.json").isFile

    fun loadRecording(recordingId: String): Recording = Recordings.load(storage.planDirectory(recordingId).toPath())

    fun buildTimeline(recording: Recording): Timeline {
        // -1 marks a recording without transcript segments
        val key = TimelineKey(recording.dir.toString(), recording.manifest.endedAt, recording.transcript?.segments?.size ?: -1)
        timelineCache[key]?.let { return it }
        // If two threads build the same key at once, putIfAbsent keeps the first stored timeline,
        // and both callers get that one instance.
        return TimelineBuilder.build(recording).let { timelineCache.putIfAbsent(key, it) ?: it }
    }

    fun loadReview(recordingId: String): RecordingReview {
        val file = storage.reviewFile(recordingId)
        if (file.isFile) {
            // If the review file cannot be read or decoded, the code falls through and returns an
            // empty review instead of throwing.
            runCatching { json.decodeFromString<RecordingReview>(file.readText()) }.onSuccess { return it }
        }
        return RecordingReview(recordingId)
    }

    fun saveReview(review: RecordingReview) {
        AtomicFileWriter.writeAtomically(storage.reviewFile(review.recordingId), json.encodeToString(review))
    }

    /**
     * Builds the reviewed plan, resolving `reRecordedBy` links recursively,
     * up to three levels deep, when the referenced recording exists on disk.
     */
    fun buildPlan(recordingId: String, depth: Int = 0): List<ReviewedStep> {
        val recording = loadRecording(recordingId)
        val review = loadReview(recordingId)
        val replacements =
            if (depth >= 3) {
                emptyMap()
            } else {
                // distinct builds each replacement only once per level. Ids without a manifest are
                // left out of the map, so their links are not resolved.
                review.steps.values.mapNotNull { it.reRecordedBy }.distinct()
                    .filter { hasManifest(it) }
                    .associateWith { buildPlan(it, depth + 1) }
            }
        return PlanBuilder.buildReviewedSteps(buildTimeline(recording), review, replacements, recordingId)
    }

    fun deleteRecording(recordingId: String): Boolean {
        val dir = storage.planDirectory(recordingId)
        if (!dir.exists()) {
            return true
        }
        // Everything else goes first; the recorder's own files and the directory itself last.
        val owned = setOf(File(dir, "events.jsonl"), File(dir, "manifest.json"), dir)
        // A file that is already gone counts as deleted. walkBottomUp visits children before their
        // directory.
        val ok = dir.walkBottomUp().filter { it !in owned }.all { it.delete() || !it.exists() }
        // If any earlier delete failed, the owned files are kept, so the manifest stays and the
        // recording is still listed.
        return ok && owned.all { it.delete() || !it.exists() }
    }

    companion object {
        /**
         * Shared by all repository instances for the life of the process.
         */
        private val timelineCache = ConcurrentHashMap<TimelineKey, Timeline>()

        /** JSON policy: ignore unknown keys on read. */
        @JvmField
        val json: Json =
            Json {
                ignoreUnknownKeys = true
                // Fields that hold their default values are still written, so saved reviews
                // contain every field.
                encodeDefaults = true
                prettyPrint = true
            }
    }
}
