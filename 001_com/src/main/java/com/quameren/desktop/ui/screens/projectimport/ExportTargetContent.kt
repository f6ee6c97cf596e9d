/*
 * Holds a written export outcome and renders the absolute path of its file as a single Compose
 * Text.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.projectpackage.ExportOutcome

private class ExportTargetContent(private val written: ExportOutcome.Written) {
    @Composable
    fun renderPath() {
        Text(written.file.absolutePath)
    }
}
