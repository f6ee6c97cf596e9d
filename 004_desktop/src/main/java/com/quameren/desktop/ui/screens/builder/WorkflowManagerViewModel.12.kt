package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.ui.screens.builder.canvas.CanvasNode
import com.quameren.desktop.ui.screens.builder.canvas.CanvasViewport
import java.io.File
import kotlinx.coroutines.launch

class WorkflowManagerViewModel : ViewModel() {

    fun moveCanvasItem(itemId: String, x: Float, y: Float) {
        val workflowId = uiState.value.selectedId() ?: return
        val workflowIdNN = workflowId
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            mapOf(
                AnalyticsKey.WORKFLOW_ID to workflowIdNN,
                AnalyticsKey.ACTION_ID to "move_canvas_item",
                AnalyticsKey.ITEM_ID to itemId
            )
        )
        // The artifact is read from the selected tab before the change and is null when the item
        // is not pinned there.
        val artifact = uiState.value.tabs()[workflowIdNN]?.pinnedArtifacts?.firstOrNull { it.id == itemId }
        mutateWorkflow(refresh = true, "Canvas item moved", "Moved canvas item $itemId to ($x, $y)", false) { workflow ->
            placeCanvasItem(x, y, itemId, artifact, workflow)
        }
    }

    fun moveBoundSource(workerId: String, portId: String, isMultiFile: Boolean, path: String, x: Float, y: Float) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(AnalyticsKey.ACTION_ID to "move_bound_source")
        )
        mutateWorkflow(refresh = true, "Canvas item moved", "Moved bound source $path of $workerId.$portId to ($x, $y)", false) { workflow ->
            upsertBoundSourceItem(workerId, portId, isMultiFile, path, x, y, workflow)
        }
    }

    fun moveRunCanvasItem(item: CanvasNode, x: Float, y: Float) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            (item.workflowId?.let(::getRunInputsForId) ?: buildRunInputs()) + mapOf(
                AnalyticsKey.ACTION_ID to "move_run_canvas_item",
                AnalyticsKey.WORKFLOW_RUN_ID to item.runId,
                AnalyticsKey.ITEM_ID to item.itemId
            )
        )
        mutateWorkflow(refresh = true, "Run canvas item moved", "Moved run canvas item ${item.runId}/${item.itemId} to ($x, $y)", false) { workflow ->
            upsertRunItemLayout(item, x, y, workflow)
        }
    }

    fun moveRunOutput(runId: String, workerId: String, portId: String, x: Float, y: Float) {
        val tab = uiState.value.selectedId()?.let(uiState.value.tabs()::get)
        // The label is null if the run, the worker's manifest or the port is not found in the
        // selected tab.
        val outputPortLabel = tab?.runManifests
            ?.firstOrNull { it.runId == runId }
            ?.outputManifests
            ?.firstOrNull { it.workerId == workerId }
            ?.outputsByPort
            ?.get(portId)
            ?.outputPortLabel
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(
                AnalyticsKey.ACTION_ID to "move_run_output",
                AnalyticsKey.WORKFLOW_RUN_ID to runId,
                AnalyticsKey.OUTPUT_PORT_ID to portId
            )
        )
        mutateWorkflow(refresh = true, "Run output moved", "Moved run output $runId/$workerId.$portId to ($x, $y)", false) { workflow ->
            upsertOutputArtifactItem(runId, workerId, portId, outputPortLabel, x, y, workflow)
        }
    }

    fun moveWorker(workerId: String, x: Float, y: Float) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(AnalyticsKey.ACTION_ID to "move_worker")
        )
        mutateWorkflow(refresh = true, "Worker moved", "Moved worker $workerId to ($x, $y)", false) { workflow ->
            updateWorkerPosition(workerId, x, y, workflow)
        }
    }

    fun changeCanvasZoom(zoom: Float) {
        val workflowId = uiState.value.selectedId() ?: return
        val workflowIdNN = workflowId
        // For example, 3.0 becomes 2.0 and 0.1 becomes 0.4.
        val clampedZoom = zoom.coerceIn(0.4f, 2.0f)
        // The first zoom on a workflow creates its viewport from the stored canvas position for
        // that workflow.
        val viewport = viewports.getOrPut(workflowIdNN) {
            CanvasViewport(
                clampedZoom,
                canvasPositions[workflowIdNN]
            )
        }
        viewport.setZoom(clampedZoom)
        if (shouldLogZoomChange(workflowIdNN)) {
            analytics.track(
                AnalyticsEvent.CANVAS_ACTION_CLICKED,
                mapOf(
                    AnalyticsKey.WORKFLOW_ID to workflowIdNN,
                    AnalyticsKey.ACTION_ID to "change_canvas_zoom"
                )
            )
        }
        // The save is scheduled for every zoom change, even when the analytics event is throttled.
        scheduleSave(workflowIdNN)
    }

    // Allows at most one zoom analytics event per workflow every two seconds.
    private fun shouldLogZoomChange(workflowId: String): Boolean {
        val now = System.currentTimeMillis()
        // With no earlier entry the last time counts as 0, so the first zoom on a workflow is
        // always logged.
        val lastLoggedAt = lastZoomLogTimes[workflowId] ?: 0L
        if (now - lastLoggedAt < 2_000L) {
            return false
        }
        // The time is stored only when an event is logged. With a log at 10_000 ms, a call at
        // 11_500 returns false and a call at 12_000 returns true.
        lastZoomLogTimes[workflowId] = now
        return true
    }

    fun markPrimaryOutput(workerId: String, portId: String?) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(
                AnalyticsKey.ACTION_ID to "mark_primary_output"
            )
        )
        // For example, port "out" gives "worker.out", and a null port gives just the worker id.
        val selector = portId?.let { ".$it" }.orEmpty()
        mutateWorkflow(refresh = false, "Marked as workflow result", "Marked primary output: $workerId$selector") { workflow ->
            setPrimaryOutput(workerId, portId, workflow)
        }
    }

    fun clearPrimaryOutput() {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            buildRunInputs() + mapOf(AnalyticsKey.ACTION_ID to "clear_primary_output")
        )
        mutateWorkflow(refresh = false, "Workflow result reset to the last step", "Cleared explicit primary output") { workflow ->
            clearPrimaryOutput(workflow)
        }
    }

    fun assignRunStart(workerId: String) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(AnalyticsKey.ACTION_ID to "assign_run_start")
        )
        mutateWorkflow(refresh = true, "Run start assigned", "Assigned run start to worker: $workerId") { workflow ->
            assignWorkerStart(workerId, workflow)
        }
    }

    fun resetRunStart() {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            buildRunInputs() + mapOf(AnalyticsKey.ACTION_ID to "use_workflow_start")
        )
        mutateWorkflow(refresh = true, "Run start reset to root workers", "Reset run start to workflow roots") { workflow ->
            assignWorkflowStart(workflow)
        }
    }

    fun bindInputFile(workerId: String, portId: String, filePath: String) {
        bindInputFiles(workerId, portId, listOf(filePath))
    }

    fun bindInputFiles(workerId: String, portId: String, filePaths: List<String>) {
        // Blank paths and duplicates are dropped. If nothing is left, neither an event nor a
        // workflow change happens.
        val filePathList = filePaths.filter { it.isNotBlank() }.distinct()
        if (filePathList.isEmpty()) return
        // Each bound file sends its own analytics event.
        filePathList.forEach { filePath ->
            analytics.track(
                AnalyticsEvent.INPUT_FILE_ADDED,
                AnalyticsBuckets.forFile(File(filePath)) +
                    getRunInputsForId(workerId) +
                    mapOf(
                        AnalyticsKey.INPUT_PORT_ID to portId,
                        AnalyticsKey.SOURCE to "input_binding"
                    )
            )
        }
        val title = if (filePathList.size == 1) "File bound to input" else "Files bound to input"
        mutateWorkflow(
            refresh = true,
            title,
            "Bound ${filePathList.size} file source(s) to input: $workerId.$portId"
        ) { workflow ->
            bindUserFiles(workerId, portId, filePathList, workflow)
        }
    }

    // Camera center shifted up and left by half of a worker card.
    private fun centeredWorkerPosition(): CanvasPosition? =
        currentCameraCenter()?.let { CanvasPosition(it.x - 180.0f, it.y - 165.0f) }

    // Camera center shifted up and left by half of a source card.
    private fun centeredSourcePosition(): CanvasPosition? =
        currentCameraCenter()?.let { CanvasPosition(it.x - 140.0f, it.y - 62.0f) }

    fun addStaticFile(path: String) {
        analytics.track(
            AnalyticsEvent.INPUT_FILE_ADDED,
            AnalyticsBuckets.forFile(File(path)) +
                buildRunInputs() +
                mapOf(AnalyticsKey.SOURCE to "canvas_static_file")
        )
        mutateWorkflow(true, "File added to canvas", "Added static file to canvas: $path") { workflow ->
            addStaticFile(path, this, workflow)
        }
    }

    fun addStaticFolder(path: String) {
        analytics.track(
            AnalyticsEvent.INPUT_FOLDER_ADDED,
            mapOf(
                AnalyticsKey.FILENAME to File(path).name,
                AnalyticsKey.SOURCE to "canvas_static_folder"
            ) + buildRunInputs()
        )
        mutateWorkflow(true, "Folder added to canvas", "Added static folder to canvas: $path") { workflow ->
            addStaticFolder(path, this, workflow)
        }
    }

    fun addDroppedSources(paths: List<String>, x: Float?, y: Float?) {
        if (paths.isEmpty()) return
        val filenames = paths.map { File(it).name }
        analytics.track(
            AnalyticsEvent.CANVAS_SOURCES_DROPPED,
            buildRunInputs() + mapOf(
                AnalyticsKey.SOURCE_COUNT_BUCKET to AnalyticsBuckets.forCount(paths.size),
                AnalyticsKey.FILENAMES to filenames
            )
        )
        // The drop event above is tracked even when these guards return, so a drop with no active
        // workflow, no selected tab or a running tab still counts.
        val workflowId = activeWorkflowId ?: return
        val selectedId = uiState.value.selectedId() ?: return
        val tab = uiState.value.tabs()[selectedId]
        // Drops onto a tab with a run in progress are ignored.
        if (tab?.isRunning == true) {
            return
        }
        // Resolving and copying the sources runs in the coroutine, so this call returns before any
        // file is copied.
        viewModelScope.launch {
            addDroppedSourcesCoroutine(workflowId, paths, x, y)
        }
    }

    // Sources outside the project folder are copied into it; the returned path is relative to the project folder.
    private fun resolveDroppedSource(source: File, projectDir: File): ResolvedDroppedSource? {
        // A source that no longer exists at drop time resolves to null instead of throwing.
        if (!source.exists()) {
            return null
        }
        // Both sides are canonicalized before startsWith, so a source reached through "..", a
        // relative path or a link still counts as inside the project.
        val projectPath = projectDir.canonicalFile.toPath()
        val canonicalSource = source.canonicalFile
        val (resolvedFile, imported) = if (canonicalSource.toPath().startsWith(projectPath)) {
            canonicalSource to false
        } else {
            // The import keeps the source's own name at the project root. If that name already
            // exists, no copy is made and the existing entry is returned as the import, even if
            // its content differs.
            val target = File(projectDir, source.name)
            if (!target.exists()) {
                try {
                    if (source.isDirectory) {
                        source.copyRecursively(target, overwrite = false)
                    } else {
                        source.copyTo(target, overwrite = false)
                    }
                } catch (e: Exception) {
                    logger.warn { copyDroppedSourceFailureMessage(e) }
                    return null
                }
            }
            target.canonicalFile to true
        }
        // relativize throws when the two paths share no root, such as different drive letters, so
        // the absolute path is kept instead. Backslashes become forward slashes on both branches,
        // so a project at /p with source /p/data/a.csv stores "data/a.csv".
        val relativePath = try {
            projectPath.relativize(resolvedFile.toPath()).toString().replace('\\', '/')
        } catch (e: Exception) {
            resolvedFile.absolutePath.replace('\\', '/')
        }
        return ResolvedDroppedSource(relativePath, resolvedFile.isDirectory, imported)
    }

}
