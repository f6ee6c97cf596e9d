package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.ui.navigation.clampPaneWidth
import com.quameren.desktop.ui.screens.builder.components.RunSummary
import com.quameren.desktop.ui.screens.projects.ProjectListState

/**
 * Only summarizeRun derives anything. The other members only forward to the view model or
 * callbacks, or read and write the given state.
 */
object BuilderNavigationScreen {
    /**
     * Turn a run manifest into one description the panel can show, or null
     * when the run has no result to show.
     */
    private fun summarizeRun(manifest: com.quameren.desktop.domain.models.builder.WorkflowRunManifest): RunSummary? =
        when (val resolved = com.quameren.desktop.domain.models.builder.RunOutcomeResolver.resolve(manifest)) {
            is com.quameren.desktop.domain.models.builder.RunOutcome.NoAction -> RunSummary(
                runId = manifest.runId,
                title = "No action — ${resolved.action} selected",
                subtitle = "${manifest.runId} · completed by workflow logic",
                folderPath = null,
                canOpen = false,
            )

            is com.quameren.desktop.domain.models.builder.RunOutcome.Produced -> {
                // A Produced outcome without a run gives no summary at all. The whole function
                // returns null, not an empty summary.
                val run = resolved.run ?: return null
                val artifacts = run.artifacts
                val first = artifacts.firstOrNull()
                // One artifact points at the file itself. Several point at the first file's parent
                // folder, which assumes they share it. With no artifacts there is no folder.
                val folder = when {
                    artifacts.size == 1 -> first?.path
                    first != null -> java.io.File(first.path).parentFile?.absolutePath
                    else -> null
                }
                val title = when {
                    artifacts.isEmpty() -> "No result files produced"
                    // A size of 1 guarantees that first is non-null here.
                    artifacts.size == 1 -> java.io.File(first!!.path).name
                    else -> "${artifacts.size} files"
                }
                // Null label or detail parts are dropped, so runId "r7" with no label and detail
                // "ok" gives "r7 · ok".
                val subtitle = listOfNotNull(manifest.runId, run.label, run.detail).joinToString(" · ")
                RunSummary(
                    runId = manifest.runId,
                    title = title,
                    subtitle = subtitle,
                    folderPath = folder,
                    canOpen = run.isOpenable,
                )
            }

            else -> null
        }

    private fun doNothing() = Unit

    private fun acknowledgeText(value: String) = Unit

    private fun noOpAction() = Unit

    private fun noOpCallback() = Unit

    private fun acceptInput(value: String) = Unit

    private fun noOpDismiss() = Unit

    private fun readRunState(state: State<ProjectListState>) = state.value

    private fun readSidebarState(state: State<BuilderUiState>) = state.value

    private fun readSelectedItem(state: State<BuilderUiState>) = state.value

    private fun selectProjectById(
        project: State<ProjectListState>,
        projectId: String,
        viewModel: WorkflowManagerViewModel,
        onDismiss: () -> Unit,
    ) {
        // If no project has this id, nothing is loaded and onDismiss is not called, so the dialog
        // stays open.
        readRunState(project).projects
            .firstOrNull { it.id == projectId }
            ?.let { selected ->
                viewModel.loadProject(selected)
                onDismiss()
            }
    }

    private fun readDialogVisible(state: MutableState<Boolean>): Boolean = state.value

    private fun writeDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
        state.value = visible
    }

    private fun hideDialog(state: MutableState<Boolean>) {
        writeDialogVisible(state, false)
    }

    /**
     * The dialog is hidden before the pending action runs, so it stays closed even if
     * confirmPendingAction throws.
     */
    private fun confirmDialog(viewModel: WorkflowManagerViewModel, state: MutableState<Boolean>) {
        writeDialogVisible(state, false)
        viewModel.confirmPendingAction()
    }

    private fun openPinnedArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.openPath(artifact.path)
    }

    private fun unpinArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.unpinArtifact(artifact.id)
    }

    // Keeps the pane width between 220 and 520 dp while dragging.
    private fun resizePane(width: MutableState<Dp>, delta: Dp) {
        width.value = clampPaneWidth(width.value + delta, 220.dp, 520.dp)
    }

    private fun showDialog(state: MutableState<Boolean>) {
        writeDialogVisible(state, true)
    }

    private fun forwardSelectionTo(
        ui: State<BuilderUiState>,
        viewModel: WorkflowManagerViewModel,
        name: String,
    ) {
        // With no selected workflow the rename is dropped without any signal to the caller.
        ui.value.selectedWorkflowId?.let { viewModel.renameWorkflow(it, name) }
    }

    private fun removePinnedArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.unpinArtifact(artifact.id)
    }

    private fun processItems(viewModel: WorkflowManagerViewModel, items: List<*>, onResult: (Any?) -> Unit) {
        viewModel.processItems(items, onResult)
    }

    private fun selectWorkerPlugin(onWorkerSelected: (String) -> Unit, instance: WorkerInstance) {
        onWorkerSelected(instance.workerPluginId)
    }

    private fun forwardWorkerPlugin(onWorkerSelected: (String) -> Unit, instance: WorkerInstance) {
        onWorkerSelected(instance.workerPluginId)
    }

    private fun updateEntry(
        viewModel: WorkflowManagerViewModel,
        key: String,
        value: String,
        enabled: Boolean,
        note: String?,
    ) {
        viewModel.updateEntry(key, value, enabled, note)
    }
}
