/*
 * Extracts a worker package for inspection and asks the desktop to open the extracted directory. A
 * snackbar reports either success or the caught exception's message.
 */
package com.quameren.desktop.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.awt.Desktop
import kotlinx.coroutines.CoroutineScope

/** Extracts the package for inspection and opens it on the desktop. */
internal class InspectPackageLambda(
    private val manager: WorkerPluginPackageManager,
    private val packageId: String,
    private val snackbarScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val directory = manager.extractPackageForInspection(packageId)
            // When Desktop is unsupported, nothing is opened, but the next line still shows the
            // success message.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(directory)
            snackbarScope.showMessage(snackbarHostState, "Opened package contents")
        } catch (e: Exception) {
            // Any Exception from extraction or from opening lands here, and a null message is
            // rendered as the text "null".
            snackbarScope.showMessage(
                snackbarHostState,
                "Failed to inspect package: ${e.message}",
            )
        }
    }
}
