package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlin.test.Test
import kotlin.test.assertEquals

/** A shown run keeps its own card places, apart from the live canvas. */
class RunCanvasLayoutTest {
    private val workflow = Workflow(
        name = "Layout",
        workers = listOf(WorkerInstance(id = "w1", workerTypeId = "com.example.echo", config = WorkerConfig("out-w1"))),
    )

    @Test
    fun `a worker moved on a run's canvas keeps its live place, and moving it again updates the same run card`() {
        val inRun = workflow.upsertRunCanvasItemLayout(
            "run_1", "worker_w1", CanvasItemKind.WORKER, "w1", null, null, null, null, "Echo", CanvasPosition(500f, 40f),
        )
        val live = inRun.updateWorkerCanvasPosition("w1", CanvasPosition(10f, 20f))
        val movedAgain = live.upsertRunCanvasItemLayout(
            "run_1", "worker_w1", CanvasItemKind.WORKER, "w1", null, null, null, null, "Echo", CanvasPosition(600f, 80f),
        )

        val runCards = movedAgain.canvasItems.filter { it.runId == "run_1" }
        assertEquals(listOf(CanvasPosition(600f, 80f)), runCards.map { it.position })
        assertEquals("worker_w1", runCards.single().layoutKey)
        val liveCards = movedAgain.canvasItems.filter { it.runId == null && it.workerId == "w1" }
        assertEquals(listOf(CanvasPosition(10f, 20f)), liveCards.map { it.position })
    }
}
