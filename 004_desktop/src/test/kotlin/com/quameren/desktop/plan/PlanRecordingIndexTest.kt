package com.quameren.desktop.plan

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlanRecordingIndexTest {
    private fun write(storage: PlanStorage, id: String, manifest: String, events: String = "") {
        val dir = storage.ensurePlanDirectory(id)
        File(dir, "manifest.json").writeText(manifest)
        File(dir, "events.jsonl").writeText(events)
    }

    @Test
    fun `summaries list recordings newest first, skip re-recordings and carry the manifest flags`() {
        val storage = PlanStorage(Files.createTempDirectory("ipek-index").toFile())
        write(
            storage, "screen",
            """{"id":"screen","startedAt":"2026-01-01T10:00:00Z","endedAt":"2026-01-01T10:01:00Z","durationMs":60000,"platform":"stub"}""",
            listOf(
                """{"type":"app","t":100,"appName":"Editor"}""",
                """{"type":"app","t":200,"bundleId":"com.example.mail"}""",
                """{"type":"app","t":300,"appName":"Editor"}""",
            ).joinToString("\n"),
        )
        write(storage, "voice", """{"id":"voice","startedAt":"2026-01-03T10:00:00Z","platform":"voice"}""")
        write(
            storage, "redo",
            """{"id":"redo","startedAt":"2026-01-04T10:00:00Z","endedAt":"2026-01-04T10:00:05Z","labels":{"reRecordOf":"screen"}}""",
        )
        write(storage, "undated", """{"id":"undated","startedAt":"not a time","endedAt":"x","incomplete":true}""")

        val summaries = PlanRecordingIndex.buildSummaries(RecordingRepository(storage))

        assertEquals(listOf("voice", "screen", "undated"), summaries.map { it.recordingId })
        val (voice, screen, undated) = summaries
        assertTrue(voice.voiceOnly)
        assertTrue(voice.incomplete, "no end time marks an interrupted recording")
        assertFalse(voice.hasNarration)
        assertFalse(screen.voiceOnly)
        assertFalse(screen.incomplete)
        assertEquals(listOf("Editor", "com.example.mail"), screen.apps)
        assertNull(undated.startedAt)
        assertTrue(undated.incomplete)
    }
}
