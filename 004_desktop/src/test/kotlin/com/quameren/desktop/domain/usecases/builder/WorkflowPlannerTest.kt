package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WorkflowPlannerTest {
    private fun worker(id: String) = WorkerInstance(id = id, workerTypeId = "com.example.$id", config = WorkerConfig("$id-out"))

    /** fetch -> clean -> report */
    private val chain = Workflow(
        id = "wf",
        name = "Chain",
        workers = listOf(worker("fetch"), worker("clean"), worker("report")),
        connections = listOf(
            WorkflowConnection("fetch", "out", "clean", "in"),
            WorkflowConnection("clean", "out", "report", "in"),
        ),
    )

    @Test
    fun `starting at a middle worker skips its upstream and blocks on an upstream output that nothing pinned`() {
        val plan = WorkflowPlanner().plan(chain.copy(runStart = RunStart.WorkerStart("clean")))

        assertEquals(setOf("clean", "report"), plan.executableWorkerIds)
        assertEquals(setOf("fetch"), plan.skippedWorkerIds)
        assertTrue(plan.hasBlockers)
        assertEquals(listOf("clean"), plan.blockers.map { it.workerId })
        assertEquals(setOf("fetch"), plan.blockers.single().dependencyWorkerIds)
        // A blocked worker does not stay in the restricted run.
        assertEquals(listOf("report"), plan.restrictWorkflow(chain).workers.map { it.id })
    }

    @Test
    fun `a pinned output of the skipped upstream is reused instead of blocking, and a whole run skips nothing`() {
        val ref = PinnedArtifactRef(runId = "run_1", workerId = "fetch", outputPortId = "out", artifactManifestId = "a1")
        val pinned = chain.copy(
            runStart = RunStart.WorkerStart("clean"),
            inputBindings = listOf(WorkflowInputBinding("clean", "in", InputBinding.PinnedArtifacts(listOf(ref)))),
        )
        val artifact = PinnedArtifact(
            id = "p1", workflowId = "wf", sourceWorkflowId = "wf", runId = "run_1", workerId = "fetch",
            outputPortId = "out", artifactManifestId = "a1", path = "/tmp/out.csv", kind = ArtifactKind.FILE,
        )
        val plan = WorkflowPlanner(artifactResolver = { refs -> if (ref in refs) listOf(artifact) else emptyList() }).plan(pinned)

        assertFalse(plan.hasBlockers)
        assertEquals(setOf("fetch"), plan.reusedWorkerIds)

        val whole = WorkflowPlanner().plan(chain)
        assertEquals(setOf("fetch", "clean", "report"), whole.executableWorkerIds)
        assertTrue(whole.skippedWorkerIds.isEmpty() && !whole.hasBlockers)
    }
}
