package com.quameren.desktop.ui.screens.builder.components

import com.quameren.desktop.domain.usecases.builder.itemization.FanOutItem
import com.quameren.desktop.domain.usecases.builder.itemization.ItemKnowledge
import com.quameren.desktop.ui.screens.workflow.BuilderPreparedRunUiModel
import com.quameren.workerplugin.sdk.domain.ItemFailurePolicy
import com.quameren.workerplugin.sdk.domain.WorkerItemization
import com.quameren.workerplugin.sdk.domain.WorkerItemizationMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RunPreparationTextTest {

    private fun item(knowledge: ItemKnowledge, count: Int?, atLeast: Boolean = false, gapMs: Long = 0) =
        FanOutItem("w1", "Summarize", "Reader", knowledge, count, atLeast, concurrency = 2, gapMs = gapMs, limit = 12000)

    @Test
    fun `a prepared run states how often each per-item worker runs and what the user acknowledges`() {
        val known = item(ItemKnowledge.KNOWN, 1500, gapMs = 250)
        val unknown = item(ItemKnowledge.UNKNOWN_UNTIL_RUN, null)

        assertEquals(
            "'Summarize' runs 1,500 times — once per item on 'Reader', 2 at a time, 250 ms apart (limit 12,000).",
            describeRule(known),
        )
        assertEquals(
            "'Summarize' runs once per item on 'Reader' — the count comes from an upstream worker and is capped at 12,000 (2 at a time).",
            describeRule(unknown),
        )
        // Unknown counts add nothing; one lower bound turns the whole total into "at least".
        assertEquals(
            "I understand this starts at least 1,503 worker invocations.",
            describeStartingInvocations(listOf(known, unknown, item(ItemKnowledge.KNOWN, 3, atLeast = true))),
        )
        assertTrue(hasUnknownRunCount(listOf(known, unknown)))
        assertFalse(hasUnknownRunCount(listOf(known)))
    }

    @Test
    fun `the itemization header summarizes mode, port, pace and failure policy`() {
        assertEquals("Off · runs once with all inputs", describeItemization(WorkerItemization(), "inputs"))
        val perItem = WorkerItemization(
            mode = WorkerItemizationMode.PER_ITEM,
            iteratedInputPortId = "docs",
            concurrency = 4,
            minimumStartIntervalMs = 0,
            onItemFailure = ItemFailurePolicy.STOP,
        )
        assertEquals("Per item over Documents · 4 at a time · stop on first failure", describeItemization(perItem, "Documents"))
        // Without a resolved port name the raw id is shown.
        assertEquals("Per item over docs · 4 at a time · stop on first failure", describeItemization(perItem, null))
    }

    @Test
    fun `a prepared run can start only when no fan-out is blocked and a large one is acknowledged`() {
        fun prepared(vararg fanOut: FanOutItem, acknowledged: Boolean = false, workers: List<String> = listOf("Summarize")) =
            BuilderPreparedRunUiModel("wf", "Flow", "r1", "hash", workers, emptyList(), fanOut = fanOut.toList(), largeFanOutAcknowledged = acknowledged)

        val small = item(ItemKnowledge.KNOWN, 20)
        val large = item(ItemKnowledge.KNOWN, 501)
        val overLimit = FanOutItem("w2", "Tag", "Reader", ItemKnowledge.KNOWN, 30, false, 1, 0, limit = 10)

        assertTrue(prepared(small).requiresFanOutAcknowledgement)
        assertFalse(prepared(large).requiresFanOutAcknowledgement)
        assertTrue(prepared(large, acknowledged = true).requiresFanOutAcknowledgement)
        assertFalse(prepared(small, overLimit, acknowledged = true).requiresFanOutAcknowledgement)
        // Nothing to run at all.
        assertFalse(prepared(workers = emptyList()).requiresFanOutAcknowledgement)
    }
}
