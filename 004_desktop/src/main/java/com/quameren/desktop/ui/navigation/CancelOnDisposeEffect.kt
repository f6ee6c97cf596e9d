/*
 * Closes a dashboard session when its Compose effect is disposed, launching the close on the IO
 * dispatcher so dispose returns without waiting.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.quameren.desktop.dashboard.DashboardSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CancelOnDisposeEffect(
    private val session: DashboardSession?,
    private val scope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null session, dispose does nothing.
        session?.let { dashboardSession ->
            scope.launch(Dispatchers.IO) {
                dashboardSession.close()
            }
        }
    }
}
