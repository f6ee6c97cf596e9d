/*
 * Loads details for one destination as a suspend lambda object and publishes the results into
 * Compose state: selections reported during the load go to selectedState, and the final details go
 * to detailsState and urlState.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardContext
import com.quameren.desktop.dashboard.DashboardController
import com.quameren.desktop.dashboard.DashboardDetails
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.SelectedDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LoadDashboard(
    private val controller: DashboardController,
    private val context: DashboardContext,
    private val destination: HostedDashboardDestination,
    private val scope: CoroutineScope,
    private val selectedState: MutableState<SelectedDestination>,
    private val detailsState: MutableState<DashboardDetails?>,
    private val urlState: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val loader = controller.destinationLoader()
        val details =
            loader.load(context, destination) { selected ->
                scope.launch { selectedState.setSelectedDestination(selected) }
            }
        // Switches to Main for the final writes, whatever dispatcher invoke was called on.
        withContext(Dispatchers.Main) {
            detailsState.applyDetails(details, urlState)
        }
    }
}
