package com.quameren.desktop.plan

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RecordingReviewTest {
    private fun record(storage: PlanStorage, id: String, startedAt: String, vararg clicks: String): File {
        val dir = storage.ensurePlanDirectory(id)
        File(dir, "manifest.json").writeText("""{"id":"$id","startedAt":"$startedAt","endedAt":"$startedAt","durationMs":9000}""")
        File(dir, "events.jsonl").writeText(
            clicks.mapIndexed { i, label -> """{"type":"click","t":${(i + 1) * 2000},"x":10,"y":20,"target":{"label":"$label","role":"button"}}""" }
                .joinToString("\n"),
        )
        return dir
    }

    @Test
    fun `recordings are listed, reviewed into a renumbered plan that follows a re-recording, and deleted`() {
        val storage = PlanStorage(Files.createTempDirectory("ipek-project").toFile())
        val repository = RecordingRepository(storage)
        record(storage, "first", "2026-01-01T10:00:00Z", "Open", "Save", "Close")
        record(storage, "redo", "2026-01-02T10:00:00Z", "Export")

        assertEquals(listOf("redo", "first"), repository.listManifests().map { it.first })

        val steps = repository.buildTimeline(repository.loadRecording("first")).steps
        val (open, save) = steps
        repository.saveReview(
            RecordingReview("first")
                .with(open.id) { it.copy(removed = true) }
                .with(save.id) { it.copy(reRecordedBy = "redo") },
        )
        val plan = repository.buildPlan("first")

        assertFalse(plan.any { it.recordingId == "first" && it.stepId == open.id })
        assertEquals("redo", plan.first().recordingId)
        assertEquals((1..plan.size).toList(), plan.map { it.number })
        assertTrue(plan.drop(1).all { it.recordingId == "first" })

        assertTrue(repository.deleteRecording("redo"))
        assertEquals(listOf("first"), repository.listManifests().map { it.first })
        assertFalse(repository.hasManifest("redo"))
    }
}
