/*
 * Previews where a workflow control route leads by asking the actions' router, passing the tab's
 * workflow ID and run storage mode and the project's folder.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RoutePreview
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class RouteRunAsync(
    private val actions: BuilderScreenActions,
    private val tab: WorkflowTabState,
    private val route: WorkflowControl.Route,
    private val project: Project,
) {
    suspend operator fun invoke(scope: CoroutineScope): RoutePreview =
        actions.router.preview(
            workflowId = tab.workflowId,
            route = route,
            projectFolder = File(project.folderPath),
            runStorageMode = tab.runStorage,
            writeRecord = true,
        )
}
