/*
 * Builds the root Compose content by taking an UpdatePoller from the current Koin scope, calling
 * its run once and observing its state. While that state is Available with a version the user
 * hasn't switched away from, a PageRow prompt is shown above AppNavigation.
 */
package com.quameren.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.quameren.desktop.data.update.AppSettings
import com.quameren.desktop.data.update.UpdatePoller
import com.quameren.desktop.ui.components.AppNavigation
import com.quameren.desktop.ui.components.PageRow
import org.koin.compose.currentKoinScope

object AppComposables {

    /** Top-level app content: the pending update prompt, if any, followed by the navigation. */
    val appContent: @Composable () -> Unit = {
        val scope = currentKoinScope()
        val poller = remember(scope) { scope.get<UpdatePoller>() }
        val uiState by poller.state.collectAsState()
        var selectedVersion by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) { poller.run() }

        val available = uiState as? AppSettings.Available
        val update = available?.info

        if (update != null && update.version != selectedVersion) {
            val updateSnapshot = update
            // The callback is remembered per update, so PageRow gets the same callback across
            // recompositions until a different update arrives.
            val onSwitch = remember(updateSnapshot) {
                {
                    // Recording the version hides the prompt for this update only. A later update
                    // with another version shows it again.
                    selectedVersion = updateSnapshot.version
                }
            }
            PageRow(update, onSwitch)
        }

        AppNavigation()
    }
}
