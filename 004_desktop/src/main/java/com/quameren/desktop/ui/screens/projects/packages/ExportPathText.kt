package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.projectpackage.ExportReceipt

/**
 * Shows the absolute path of the file recorded in an export receipt as plain Compose text, with no
 * styling or interaction.
 */
private class ExportPathText(
    private val receipt: ExportReceipt,
) {

    @Composable
    fun renderPath() {
        Text(
            receipt.file.absolutePath,
        )
    }
}
