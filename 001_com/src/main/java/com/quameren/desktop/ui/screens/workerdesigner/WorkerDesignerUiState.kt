/*
 * Holds one immutable snapshot of the worker designer screen, grouping generated code, build,
 * sidebar, test and plugin-version state, plus a flag derived from the selected plugin id.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo

/**
 * Every field has a default, so calling the constructor with no arguments gives the starting
 * state: an idle build, the UI preview tab, and no plugin selected.
 */
data class WorkerDesignerUiState(
    val generatedWorkerPlugin: GeneratedWorkerPlugin? = null,
    val selectedTab: CodeTab = CodeTab.UI_PREVIEW,
    val error: String? = null,
    val buildState: BuildState = BuildState.Idle,
    val buildSetupState: BuildSetupState = BuildSetupState(),
    val sidebarState: PluginSidebarState = PluginSidebarState(),
    val installedWorkerTypeIds: Set<String> = emptySet(),
    val activePluginIds: Set<String> = emptySet(),
    val tabVersionInfo: Map<String, LoadedWorkerPlugin?> = emptyMap(),
    val selectedPluginVersions: List<WorkerPluginVersionInfo> = emptyList(),
    val selectedPluginId: String? = null,
    val currentSession: PluginSession? = null,
    val testState: WorkerTestUiState = WorkerTestUiState()
) {
    /**
     * Computed on each read, so it always follows selectedPluginId; a null id gives false without
     * asking CatalogWorkerPolicy.
     */
    val isCatalogWorkerSelected: Boolean
        get() = selectedPluginId?.let(CatalogWorkerPolicy::isCatalogWorker) ?: false
}
