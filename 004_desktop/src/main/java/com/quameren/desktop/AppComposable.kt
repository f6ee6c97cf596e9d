/*
 * Renders the root content: it gets an update poller from the current Koin scope, starts one
 * throttled refresh, and shows an update dialog above the navigation while an available version
 * has not been put off.
 */
package com.quameren.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.quameren.desktop.data.update.UpdatePoller
import com.quameren.desktop.data.update.UpdateStatus
import com.quameren.desktop.ui.navigation.AppNavigation
import com.quameren.desktop.ui.navigation.UpdateDialog
import org.koin.compose.currentKoinScope

object AppComposable {
    @Composable
    fun AppContent() {
        val scope = currentKoinScope()
        val poller: UpdatePoller = remember(scope) {
            scope.getWithParameters(UpdatePoller::class, null, null)
        }
        val pollerResult by poller.result.collectAsState()
        // Holds the version the user chose "later" for, so only a different, newer version reopens
        // the dialog.
        val dismissedVersion = remember { mutableStateOf<String?>(null) }

        // Keyed on Unit, so the refresh runs once on entering composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            poller.refreshThrottled()
        }

        (pollerResult as? UpdateStatus.Available)?.info?.let { info ->
            if (info.version != dismissedVersion.value) {
                UpdateDialog(
                    info = info,
                    onLater = { dismissedVersion.value = info.version },
                )
            }
        }

        AppNavigation()
    }
}
