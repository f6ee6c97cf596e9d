package com.quameren.desktop.plan

import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.UiTarget
import com.quameren.recorder.timeline.NarrationRef
import com.quameren.recorder.timeline.ScreenPoint
import com.quameren.recorder.timeline.Step
import com.quameren.recorder.timeline.StepKind
import com.quameren.recorder.timeline.Timeline
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlanBuilderTest {
    private fun step(
        id: String,
        t: Long,
        kind: StepKind = StepKind.CLICK,
        typed: String? = null,
        narration: List<NarrationRef> = emptyList(),
    ) = Step(
        id = id,
        number = 0,
        kind = kind,
        event = RecorderEvent.Marker(t),
        tStartMs = t,
        tEndMs = t + 500,
        typedText = typed,
        narration = narration,
    )

    private fun said(startMs: Long, text: String) = NarrationRef(startMs, startMs + 400, text)

    private fun timeline(vararg steps: Step) = Timeline("rec", 60_000, steps.toList(), steps.flatMap { it.narration })

    @Test
    fun `merges follow their chain to a kept step, and a looping or removed target absorbs nothing`() {
        val plan = PlanBuilder.buildReviewedSteps(
            timeline(
                step("a", 1_000, StepKind.TYPE, typed = "first", narration = listOf(said(1_000, "open it"))),
                step("b", 2_000, StepKind.TYPE, typed = "second", narration = listOf(said(2_000, "then this"))),
                step("c", 3_000, narration = listOf(said(500, "before all"))),
                step("x", 4_000, narration = listOf(said(4_000, "lost in a loop"))),
                step("y", 5_000),
                step("gone", 6_000),
                step("z", 7_000, narration = listOf(said(7_000, "into a removed step"))),
                step("last", 8_000),
            ),
            RecordingReview("rec")
                .with("a") { it.copy(mergedInto = "b") }
                .with("b") { it.copy(mergedInto = "c") }
                .with("x") { it.copy(mergedInto = "y") }
                .with("y") { it.copy(mergedInto = "x") }
                .with("gone") { it.copy(removed = true) }
                .with("z") { it.copy(mergedInto = "gone") },
            linkedBy = emptyMap(),
            recordingId = "rec",
        )

        assertEquals(listOf("c", "last"), plan.map { it.stepId })
        assertEquals(listOf(1, 2), plan.map { it.number })
        val c = plan.first()
        assertEquals(listOf("a", "b"), c.mergedFrom)
        assertEquals("before all open it then this", c.narrationText)
        assertEquals("first second", c.typedText)
        assertTrue(plan.last().narration.isEmpty())
    }

    @Test
    fun `a split turns each further narration into an idle child, and an unlinked re-record keeps its step`() {
        val plan = PlanBuilder.buildReviewedSteps(
            timeline(
                step("s", 1_000, StepKind.TYPE, typed = "hello", narration = listOf(said(1_000, "one"), said(3_000, "two"), said(6_000, "three"))),
                step("kept", 9_000),
                step("redo", 10_000),
            ),
            RecordingReview("rec")
                .with("s") { it.copy(split = true) }
                .with("kept") { it.copy(reRecordedBy = "missing") }
                .with("redo") { it.copy(reRecordedBy = "take2") },
            linkedBy = mapOf("take2" to listOf(ReviewedStep("t1", "take2", 7, step("t1", 100), emptyList(), null))),
            recordingId = "rec",
        )

        assertEquals(listOf("s", "s_s1", "s_s2", "kept", "t1"), plan.map { it.stepId })
        assertEquals((1..5).toList(), plan.map { it.number })
        assertEquals("one", plan[0].narrationText)
        assertEquals("hello", plan[0].typedText)
        val child = plan[2]
        assertEquals(StepKind.IDLE, child.step.kind)
        assertEquals(6_000, child.step.tStartMs)
        assertNull(child.typedText)
        assertEquals("three", child.narrationText)
        assertEquals("take2", plan.last().recordingId)
    }

    @Test
    fun `reviewed steps are formatted without typed secrets, with click kinds, condensed titles and minutes past the hour`() {
        fun line(step: Step, typed: String? = null) =
            PlanStepFormatter.formatReviewedStep(ReviewedStep(step.id, "rec", 3, step, emptyList(), typed))

        val password = step("p", 65_000, StepKind.TYPE).copy(secure = true, target = UiTarget("Password", "textfield"))
        assertEquals("#3 [01:05] · type (hidden: password field) \"Password\" (textfield)", line(password, "hunter2"))
        assertFalse(line(password, "hunter2").contains("hunter2"))

        val double = step("d", 0).copy(clickCount = 2, target = UiTarget("Report"))
        assertTrue(line(double).endsWith("double-click \"Report\""))
        val right = step("r", 0).copy(button = "right", cursor = ScreenPoint(12.7, 40.2))
        assertTrue(line(right).endsWith("right-click at (12, 40)"))

        val titled = step("w", 3_725_000).copy(app = "Editor", windowTitle = "x".repeat(100) + "\n  tail")
        val parts = line(titled).split(" · ")
        assertEquals("#3 [62:05]", parts[0])
        assertEquals(70, parts[2].length)
        assertTrue(parts[2].endsWith("…"))
    }
}
