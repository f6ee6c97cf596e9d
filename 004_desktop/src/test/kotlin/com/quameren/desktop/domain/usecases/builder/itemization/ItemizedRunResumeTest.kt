package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.ReusedItemOrigin
import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import com.quameren.desktop.domain.models.builder.WorkerItemStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ItemizedRunResumeTest {
    private var seq = 0L

    private fun item(index: Int) = WorkerItemRunState(
        index = index,
        itemId = "item-$index",
        sourceKey = "project:in/$index.txt",
        displayKey = "$index.txt",
        folderName = "00$index-item",
    )

    private fun event(
        state: WorkerItemRunState,
        type: WorkerItemEventType,
        at: Long,
        attempt: Int = 1,
        error: String? = null,
        fingerprint: String? = null,
        reusedFrom: ReusedItemOrigin? = null,
    ) = WorkerItemEvent(
        seq = ++seq,
        at = at,
        index = state.index,
        itemId = state.itemId,
        type = type,
        inputFingerprint = fingerprint,
        error = error,
        errorCode = error?.let { "WORKER_FAILED" },
        attempt = attempt,
        reusedFrom = reusedFrom,
    )

    private fun WorkerItemRunState.apply(vararg events: WorkerItemEvent) = events.fold(this, ::reduce)

    @Test
    fun `an itemized run with one failing item is resumed by rerunning only that item`() {
        val first = item(1)
        val second = item(2)

        // First run: item 1 succeeds, item 2 fails.
        val firstDone = first.apply(
            event(first, WorkerItemEventType.INPUT_FINGERPRINTED, 1_000, fingerprint = "fp-1"),
            event(first, WorkerItemEventType.RUNNING, 1_100),
            event(first, WorkerItemEventType.SUCCEEDED, 1_600),
        )
        val secondFailed = second.apply(
            event(second, WorkerItemEventType.INPUT_FINGERPRINTED, 1_000, fingerprint = "fp-2"),
            event(second, WorkerItemEventType.RUNNING, 1_200),
            event(second, WorkerItemEventType.FAILED, 1_500, error = "bad input"),
        )
        assertEquals(WorkerItemStatus.SUCCEEDED, firstDone.status)
        assertEquals(500L, firstDone.durationMs)
        assertEquals(WorkerItemStatus.FAILED, secondFailed.status)
        assertEquals("bad input", secondFailed.error)
        val toRerun = listOf(firstDone, secondFailed).filter { it.status.isRetryable }
        assertEquals(listOf("item-2"), toRerun.map { it.itemId })

        // Resume: the succeeded item is reused, the failed one runs again as attempt 2.
        val reused = firstDone.apply(
            event(firstDone, WorkerItemEventType.REUSED, 5_000, reusedFrom = null),
        )
        val retried = secondFailed.apply(
            event(secondFailed, WorkerItemEventType.RUNNING, 5_100, attempt = 2),
        )
        assertEquals(WorkerItemStatus.RUNNING, retried.status)
        assertNull(retried.error, "a new attempt clears the previous error")
        assertTrue(isInFlight(retried.status))

        val resumed = retried.apply(event(retried, WorkerItemEventType.SUCCEEDED, 5_400, attempt = 2))
        assertEquals(WorkerItemStatus.SUCCEEDED, resumed.status)
        assertEquals(2, resumed.attempts)
        assertEquals(5_400L, resumed.completedAt)
        assertEquals(300L, resumed.durationMs)
        assertEquals("fp-2", resumed.inputFingerprint, "fingerprints stay once learned")
        assertEquals(WorkerItemStatus.REUSED, reused.status)
        assertFalse(listOf(reused, resumed).any { it.status.isRetryable })
    }
}
