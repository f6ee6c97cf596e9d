/*
 * Plans the fan-out items for a workflow's next run by passing the tab's workflow ID and run
 * storage mode, plus the project folder, to the next-run planner.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.usecases.builder.RunLayout
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class PlanNextRunAsync(
    private val actions: BuilderScreenActions,
    private val tab: WorkflowTabState,
    private val file: File,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<FanOutItem>> =
        runCatching {
            actions.nextRunPlanner.plan(
                workflowId = tab.workflowId,
                projectFolder = file,
                runFolder = File(RunLayout(file).workflowRunsFolder(tab.workflowId), "run_next"),
                runStorageMode = tab.runStorage,
            )
        }
}
