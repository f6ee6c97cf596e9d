package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkflowSchedulerTest {
    private fun workflow(vararg ids: String) = Workflow(
        id = "wf",
        name = "Scheduling",
        workers = ids.map { WorkerInstance(id = it, workerTypeId = "com.example.$it", config = WorkerConfig("$it-out")) },
    )

    private fun execute(
        workflow: Workflow,
        dependencies: Map<String, List<SchedulerDependency>>,
        failing: Set<String>,
        launched: MutableList<Pair<String, List<UnavailableDependency>>>,
        refused: Set<String> = emptySet(),
    ): SchedulerExecutionResult = runBlocking {
        WorkflowScheduler(maxConcurrentWorkers = 2).execute(
            workflow = workflow,
            incomingByTarget = dependencies,
            planLaunch = { workerId, failedUpstream ->
                launched += workerId to failedUpstream
                if (workerId in refused) {
                    LaunchState.Blocked(IllegalStateException("$workerId has no input"), "No input.", emptyMap())
                } else {
                    LaunchState.Ready(ScheduledWorkerLaunch(workflow, null, emptyMap()))
                }
            },
            executeWorker = { workerId, _ ->
                if (workerId in failing) {
                    ScheduledWorkerOutcome(ItemRunState.FAILED, Result.failure(IllegalStateException("$workerId failed")))
                } else {
                    ScheduledWorkerOutcome(ItemRunState.SUCCEEDED, Result.success(Unit))
                }
            },
            eventSink = object : SchedulerCallbacks {},
            compiledWorkflow = null,
            resolveExecutionDecision = { error("no controls") },
            planControlLaunch = { _, _, _ -> null },
        )
    }

    @Test
    fun `a failed upstream blocks a required reader but an optional reader still runs and is told the input is missing`() {
        val launched = mutableListOf<Pair<String, List<UnavailableDependency>>>()
        val result = execute(
            workflow("source", "strict", "lenient", "after"),
            mapOf(
                "strict" to listOf(SchedulerDependency("source", "in", "out", required = true)),
                "lenient" to listOf(SchedulerDependency("source", "in", "out", required = false)),
                "after" to listOf(SchedulerDependency("strict", "in", "out", required = true)),
            ),
            failing = setOf("source"),
            launched = launched,
        )

        assertEquals(
            mapOf(
                "source" to ItemRunState.FAILED,
                "strict" to ItemRunState.BLOCKED,
                "lenient" to ItemRunState.SUCCEEDED,
                "after" to ItemRunState.BLOCKED,
            ),
            result.statesByWorkerId,
        )
        assertEquals(listOf("source", "lenient"), launched.map { it.first })
        assertEquals(
            listOf(InputAvailability.UPSTREAM_FAILED),
            launched.single { it.first == "lenient" }.second.map { it.availability },
        )
        assertTrue(result.workerResults.any { it.isFailure })
    }

    @Test
    fun `a worker whose launch is refused blocks its required reader and lets its optional reader run`() {
        val launched = mutableListOf<Pair<String, List<UnavailableDependency>>>()
        val result = execute(
            workflow("source", "strict", "lenient"),
            mapOf(
                "strict" to listOf(SchedulerDependency("source", "in", "out", required = true)),
                "lenient" to listOf(SchedulerDependency("source", "in", "out", required = false)),
            ),
            failing = emptySet(),
            launched = launched,
            refused = setOf("source"),
        )

        assertEquals(
            mapOf("source" to ItemRunState.BLOCKED, "strict" to ItemRunState.BLOCKED, "lenient" to ItemRunState.SUCCEEDED),
            result.statesByWorkerId,
        )
        assertEquals(listOf("source", "lenient"), launched.map { it.first })
        assertTrue(result.workerResults.none { it.exceptionOrNull() is SchedulerDeadlockException })
    }

    @Test
    fun `workers waiting on each other in a cycle end blocked instead of hanging the run`() {
        val result = execute(
            workflow("a", "b"),
            mapOf(
                "a" to listOf(SchedulerDependency("b", "in", "out", required = true)),
                "b" to listOf(SchedulerDependency("a", "in", "out", required = true)),
            ),
            failing = emptySet(),
            launched = mutableListOf(),
        )

        assertEquals(mapOf("a" to ItemRunState.BLOCKED, "b" to ItemRunState.BLOCKED), result.statesByWorkerId)
        assertTrue(result.workerResults.all { it.exceptionOrNull() is SchedulerDeadlockException })
    }
}
