package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow

/**
 * Builds the plain-language notice for runs whose
 * [com.quameren.desktop.domain.models.builder.RunStart] skips
 * part of the workflow.
 */
public object RunStartDescriptions {

    /**
     * Builds the run-time notice for [workflow], or `null` when it starts at
     * the beginning or [plan] skips nothing.
     */
    public fun describeReplayStart(
        workflow: Workflow,
        plan: WorkflowExecutionPlan = WorkflowPlanner().plan(workflow),
        source: RunSource = RunSource.SCHEDULE,
    ): String? {
        val runStart = workflow.runStart
        // Starting at the beginning skips nothing, so there is no notice.
        if (runStart == RunStart.WorkflowStart) return null
        // A start point that skips nothing needs no notice.
        if (plan.skippedWorkerIds.isEmpty() && plan.skippedControlIds.isEmpty()) return null

        // For a worker named Fetch this yields "This workflow starts at 'Fetch', a setup for
        // replaying part of a run. ..."
        return buildReplayNotice(describeRunStart(workflow, runStart), source)
    }

    /**
     * Run sources that run the whole workflow regardless of its run start.
     */
    val automaticRunSources: Set<RunSource> =
        setOf(RunSource.SCHEDULE, RunSource.AUTOMATION_RUN_NOW, RunSource.DASHBOARD)

    /**
     * The replay notice worded for an unnamed later step.
     */
    internal val laterStepLabel: String = buildReplayNotice("a later step")

    /**
     * Only DASHBOARD says "Dashboard buttons"; every other source, including AUTOMATION_RUN_NOW,
     * says "Automations".
     */
    public fun buildReplayNotice(startDescription: String, source: RunSource = RunSource.SCHEDULE): String =
        "This workflow starts at $startDescription, a setup for replaying part of a run. " +
            "${if (source == RunSource.DASHBOARD) "Dashboard buttons" else "Automations"} run the whole workflow: set the run start back to the beginning."

    private fun describeRunStart(workflow: Workflow, runStart: RunStart): String = when (runStart) {
        // describeReplayStart returns before this branch, but the sealed when must stay
        // exhaustive.
        RunStart.WorkflowStart -> "the beginning"
        is RunStart.WorkerStart -> {
            // An unknown worker id is shown raw instead of a display name.
            val instance = workflow.workers.firstOrNull { it.id == runStart.workerId }
            "'${instance?.effectiveDisplayName ?: runStart.workerId}'"
        }
        is RunStart.ControlStart -> {
            val control = workflow.controls.firstOrNull { it.id == runStart.controlId }
            "Route '${control?.name ?: runStart.controlId}'"
        }
    }
}
