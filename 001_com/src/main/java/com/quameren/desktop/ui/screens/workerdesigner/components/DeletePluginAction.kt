/*
 * Records a plugin's id in shared Compose state as the one awaiting deletion; invoking it deletes
 * nothing itself.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.runtime.MutableState

import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata

internal class DeletePluginAction(
    private val plugin: WorkerPluginMetadata,
    private val pluginIdPendingDelete: MutableState<String?>,
) : Function0<Unit> {
	override fun invoke() {
		pluginIdPendingDelete.value = plugin.workerPluginId
	}
}
