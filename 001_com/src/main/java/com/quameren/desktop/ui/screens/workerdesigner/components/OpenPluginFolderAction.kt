/*
 * Forwards a plugin's id to a folder-opening callback when invoked, giving the row a no-argument
 * handler.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import com.quameren.desktop.domain.workerplugin.WorkerPluginMetadata

internal class OpenPluginFolderAction(
    private val onOpenPluginFolder: (String) -> Unit,
    private val plugin: WorkerPluginMetadata,
) : Function0<Unit> {
	override fun invoke() {
		onOpenPluginFolder(plugin.workerPluginId)
	}
}
