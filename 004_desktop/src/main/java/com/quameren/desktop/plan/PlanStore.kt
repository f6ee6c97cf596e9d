package com.quameren.desktop.plan

import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.recorder.AudioInfo
import com.quameren.recorder.AudioSegment
import com.quameren.recorder.Recording
import com.quameren.recorder.RecordingManifest
import com.quameren.recorder.Recordings
import com.quameren.recorder.audio.JavaSoundAudioCapture
import com.quameren.recorder.timeline.Step
import com.quameren.recorder.timeline.Timeline
import java.io.File

/** The recordings folder of one project (see [PlanStorage] for the layout). */
class ProjectFolderStore(val root: File) {
    internal val storage = PlanStorage(root)

    val directory: File get() = root

    fun load(): PlanStore = PlanStore(this)

    /** The folder of recording [recordingId]. */
    fun recordingFile(recordingId: String): File = storage.planDirectory(recordingId)

    /** Creates the folder of a new recording. */
    fun createRecordingFolder(recordingId: String): File = storage.ensurePlanDirectory(recordingId)

    fun transcriptFile(recordingId: String): File = File(recordingFile(recordingId), Recordings.TRANSCRIPT_FILE)

    /** Present once the user dismissed the offer to finish a cut-off recording. */
    fun discardedMarker(recordingId: String): File = storage.interruptedSeenFile(recordingId)

    fun frameCacheDir(recordingId: String): File = File(recordingFile(recordingId), "frames-prepared")

    /**
     * Makes a cut-off recording readable: the WAV header is mended, and the manifest is marked
     * incomplete, with the audio as one section from the start when it names none.
     */
    fun recoverRecording(recordingId: String) {
        val dir = recordingFile(recordingId).toPath()
        val recording = Recordings.load(dir)
        val audioFile = dir.resolve(recording.manifest.audio?.file ?: Recordings.AUDIO_FILE)
        val hasAudio = JavaSoundAudioCapture.repairWavHeader(audioFile) || recording.hasAudioOnDisk()
        Recordings.writeManifest(
            dir,
            recording.manifest.copy(
                incomplete = true,
                durationMs = recording.manifest.durationMs ?: recording.durationMs,
                audio = recording.manifest.audio
                    ?: if (hasAudio) AudioInfo(segments = listOf(AudioSegment(0L, 0L))) else null,
            ),
        )
    }
}

/**
 * Reads and edits the recordings of one project folder: recordings, their timelines, reviews and
 * reviewed plans. Made for a [ProjectFolderStore], or for the open project of a [ProjectRepository].
 */
class PlanStore private constructor(
    private val folder: ProjectFolderStore?,
    private val projectRepository: ProjectRepository?,
) {
    constructor(folder: ProjectFolderStore) : this(folder, null)

    constructor(projectRepository: ProjectRepository) : this(null, projectRepository)

    private val repository: RecordingRepository by lazy {
        RecordingRepository(checkNotNull(folder) { "No project folder" }.storage)
    }

    fun currentProject(): Project? = projectRepository?.getCurrentProject()

    fun folders(): ProjectFolderStore = checkNotNull(folder) { "No project folder" }

    fun recordingManifests(): List<Pair<String, RecordingManifest>> = repository.listManifests()

    fun recordings(): List<PlanRecordingSummary> = PlanRecordingIndex.buildSummaries(repository)

    fun hasRecording(recordingId: String): Boolean = repository.hasManifest(recordingId)

    fun loadRecording(recordingId: String): Recording = repository.loadRecording(recordingId)

    fun getRecording(recordingId: String): Recording = repository.loadRecording(recordingId)

    fun sourceFor(recording: Recording): Timeline = repository.buildTimeline(recording)

    /** The steps of a recording's timeline by step id. */
    fun steps(recordingId: String): Map<String, Step> =
        sourceFor(loadRecording(recordingId)).steps.associateBy { it.id }

    fun hasReview(recordingId: String): Boolean = repository.hasManifest(recordingId)

    fun getReview(recordingId: String): RecordingReview = repository.loadReview(recordingId)

    fun saveReview(review: RecordingReview) = repository.saveReview(review)

    /** The reviewed plan of a recording, re-recorded steps replaced. */
    fun buildPlan(recordingId: String): List<ReviewedStep> = repository.buildPlan(recordingId)

    fun deleteRecording(recordingId: String): Boolean = repository.deleteRecording(recordingId)
}
