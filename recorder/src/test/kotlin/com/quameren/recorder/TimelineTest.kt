package com.quameren.recorder

import com.quameren.recorder.timeline.StepKind
import com.quameren.recorder.timeline.Timeline
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TimelineTest {
    @Test
    fun `events file becomes numbered steps and moments`() {
        val dir = Files.createTempDirectory("ipek-tl")
        Files.writeString(dir.resolve("manifest.json"), """{"startedAt":"2024-01-01T00:00:00Z","endedAt":"2024-01-01T00:00:30Z","durationMs":30000}""")
        Files.writeString(
            dir.resolve("events.jsonl"),
            """
            {"type":"app","t":0,"appName":"Editor","windowTitle":"notes.txt"}
            {"type":"click","t":1000,"x":10,"y":20,"target":{"label":"Name","role":"text field"}}
            {"type":"typed","t":2000,"text":"hx"}
            {"type":"typed","t":2200,"text":"\bi"}
            {"type":"typed","t":3000,"secure":true}
            {"type":"shortcut","t":4000,"keys":"Ctrl+S"}
            {"type":"scroll","t":5000,"dy":3}
            {"type":"scroll","t":5300,"dy":3}
            {"type":"app","t":6000,"appName":"Browser"}
            {"type":"marker","t":7000,"label":"done"}
            not json
            """.trimIndent(),
        )
        Files.writeString(
            dir.resolve("transcript.json"),
            """{"segments":[{"startMs":3900,"endMs":4500,"text":"now I save"},{"startMs":20000,"endMs":22000,"text":"that is all"}]}""",
        )
        val timeline = Timeline.build(Recordings.load(dir))
        val steps = timeline.steps
        assertEquals(
            listOf(StepKind.CLICK, StepKind.TYPE, StepKind.TYPE, StepKind.SHORTCUT, StepKind.SCROLL_BURST, StepKind.APP_SWITCH, StepKind.MARKER, StepKind.IDLE),
            steps.map { it.kind },
        )
        assertEquals((1..8).toList(), steps.map { it.number })
        assertEquals("hi", steps[1].typedText)
        assertTrue(steps[2].secure)
        assertNull(steps[2].typedText)
        assertEquals(listOf("now I save"), steps[3].narration.map { it.text })
        assertEquals("Browser", steps[5].app)
        assertEquals(20_000L, steps[7].event.t)
        assertEquals(listOf(1, 2, 3, 4), timeline.moments.map { it.index })
        assertEquals(steps.take(5).map { it.id }, timeline.moments[0].stepIds)
    }
}
