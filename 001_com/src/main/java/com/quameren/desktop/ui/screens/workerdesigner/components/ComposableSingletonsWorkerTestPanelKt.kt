/*
 * Holds two fixed Compose text labels, "Open folder" and "Delete", as lambdas that run inside a
 * button's RowScope.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button label contents for the worker test panel.
@Suppress("unused")
internal object ComposableSingletonsWorkerTestPanelKt {

	@JvmField
	val openFolderButtonContent: @Composable RowScope.() -> Unit = {
		Text(
			text = "Open folder",
		)
	}

	@JvmField
	val deleteButtonContent: @Composable RowScope.() -> Unit = {
		Text(
			text = "Delete",
		)
	}
}
