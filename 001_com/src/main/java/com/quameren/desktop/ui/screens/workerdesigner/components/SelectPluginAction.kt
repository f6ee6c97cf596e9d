/*
 * Passes a plugin's id to a selection callback when invoked, giving a no-argument click handler.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata

internal class SelectPluginAction(
    private val onPluginSelected: (String) -> Unit,
    private val plugin: WorkerPluginMetadata,
) : Function0<Unit> {
	override fun invoke() {
		onPluginSelected(plugin.workerPluginId)
	}
}
