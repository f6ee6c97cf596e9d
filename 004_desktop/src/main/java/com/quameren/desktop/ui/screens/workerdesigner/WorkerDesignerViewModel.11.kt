package com.quameren.desktop.ui.screens.workerdesigner

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import com.quameren.desktop.domain.workerplugin.PluginSourceData
import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@StabilityInferred(parameters = 0)
class WorkerDesignerViewModel(
    private val service: WorkerDesignerService,
    private val workerPluginSourceManager: WorkerPluginSourceManager,
    private val workerPluginPackageManager: WorkerPluginPackageManager,
    private val workerRuntimeController: RuntimeController,
    private val workerOrchestrator: WorkerOrchestrator,
    private val scope: CoroutineScope,
) : ViewModel() {
    private val _uiState = MutableStateFlow<WorkerDesignerUiState>(WorkerDesignerUiState.Idle)
    private suspend fun loadCatalogWorkerSelection(workerId: String): WorkerSelection {
        // Every lookup below uses the canonical base id, so different ids for one worker resolve
        // to the same package and folder.
        val canonicalWorkerId = WorkerIdResolver.canonicalBasePluginId(workerId)
        val manifest = workerPluginPackageManager.getPackage(canonicalWorkerId)?.manifest
        val sourcePlugin = workerPluginSourceManager.loadPlugin(canonicalWorkerId)
        // Either a packaged manifest or a source folder is enough. Only a worker with neither is
        // rejected, and the error names the id as passed in.
        if (manifest == null && sourcePlugin == null) {
            error("Worker not found: $workerId")
        }

        val versions = loadPluginVersions(canonicalWorkerId)
        // The latest version is the one with the highest versionNumber, whatever the list order.
        val latestVersion = versions.maxByOrNull { it.versionNumber }
        val latestVersionInfo = latestVersion?.let {
            // Any failure reading the newest version's source is swallowed. The code and build
            // file then fall back to the source folder's copies.
            runCatching { workerPluginPackageManager.readVersionSource(canonicalWorkerId, it.versionNumber) }.getOrNull()
        }

        val displayName = manifest?.displayName ?: sourcePlugin?.metadata?.displayName ?: canonicalWorkerId
        // Code from the latest packaged version wins over the source folder's code
        val pluginCode = latestVersionInfo?.pluginCode ?: sourcePlugin?.workerPluginCode

        val plugin = WorkerSelection(
            pluginId = canonicalWorkerId,
            session = sourcePlugin?.let(::toPluginSession) ?: PluginSession(
                id = canonicalWorkerId,
                displayName = displayName,
                folderPath = workerPluginSourceManager.getPluginFolder(canonicalWorkerId),
                status = PluginStatus.HAS_CODE,
                lastModified = manifest?.updatedAt ?: System.currentTimeMillis(),
            ),
            generatedPlugin = pluginCode?.let { code ->
                GeneratedWorkerPlugin(
                    workerId = canonicalWorkerId,
                    displayName = displayName,
                    pluginCode = code,
                    buildGradleCode = latestVersionInfo?.buildGradleCode ?: sourcePlugin?.buildGradleCode.orEmpty(),
                    generatedAtVersion = latestVersionInfo?.version?.versionNumber,
                    changelog = latestVersionInfo?.version?.changelog.orEmpty(),
                )
            },
            versions = versions,
            sidebarPlugins = listSourceAndPackagedPlugins(),
        )
        return plugin
    }

    private suspend fun loadPluginVersions(workerId: String): List<WorkerPluginVersionInfo> =
        runCatching {
            workerPluginPackageManager.getPackage(workerId)
                ?.manifest
                ?.versions
                ?.sortedBy { it.versionNumber }
                ?: emptyList()
        }.getOrDefault(emptyList())

    private suspend fun refreshSelectedPluginVersions(workerId: String) {
        val versions = loadPluginVersions(workerId)
        _uiState.update { current ->
            current.copy(selectedPluginVersions = versions)
        }
    }

    private fun toPluginSession(
        data: PluginSourceData,
        status: PluginStatus = if (data.workerPluginCode != null) {
            PluginStatus.HAS_CODE
        } else {
            PluginStatus.DRAFT
        },
    ) = PluginSession(
        id = data.metadata.workerPluginId,
        displayName = data.metadata.displayName,
        folderPath = data.sourceFolder,
        status = status,
        lastModified = data.metadata.lastModified,
    )

    private fun toBuildErrorMessage(report: GeneratedWorkerSafetyReport): String {
        return report.errors.joinToString(
            separator = "\n",
            prefix = "Generated worker contract review failed:\n",
        ) { issue ->
            buildString {
                append(issue.severity.name.lowercase())
                append(": ")
                append(issue.rule)
                append(" - ")
                append(issue.message)
                issue.lineNumber?.let {
                    append(" (line ")
                    append(it)
                    append(")")
                }
                issue.excerpt?.let {
                    append("\n    ")
                    append(it)
                }
            }
        }
    }

}

data class DesignerMessageUi(
    val id: Long,
    val origin: DesignerMessageOrigin,
    val role: DesignerMessageRole,
    val pipelineKind: DesignerPipelineKind,
    val text: String,
)

enum class DesignerMessageRole {
    USER,
    ASSISTANT,
}

data class WorkerSelection(
    val pluginId: String,
    val session: PluginSession,
    val generatedPlugin: GeneratedWorkerPlugin?,
    val versions: List<WorkerPluginVersionInfo>,
    val sidebarPlugins: List<WorkerPluginMetadata>,
)
