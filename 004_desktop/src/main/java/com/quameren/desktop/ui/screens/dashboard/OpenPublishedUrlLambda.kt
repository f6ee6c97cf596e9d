/*
 * Fetches scheduler settings under a label naming this machine, opens the returned verification
 * URL in the system browser, saves those settings, and then reloads the dashboard data with a null
 * destination id.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardProjectSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import java.awt.Desktop
import java.net.URI

internal class OpenPublishedUrlLambda(
    private val session: DashboardProjectSession,
    private val isBusy: MutableState<Boolean>,
    private val destinations: MutableState<List<HostedDashboardDestination>>,
    private val versionText: MutableState<String?>,
    private val releases: MutableState<List<HostedDashboardRelease>>,
    private val isReady: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        // The label ends with the os.name property, or with "this computer" when that property is
        // missing or blank. For example, "Linux" gives a label ending in "on Linux".
        val scheduler = session.scheduler.fetchSettings(
            "Ipek on ${(System.getProperty("os.name") ?: "").ifBlank { "this computer" }}",
        )
        Desktop.getDesktop().browse(URI(scheduler.verificationUrl))
        // Saving and reloading happen only after browse returns. If browse throws, neither step
        // runs.
        session.scheduler.saveSettings(scheduler)
        loadDashboardData(
            session,
            isBusy,
            destinations,
            versionText,
            releases,
            isReady,
            null,
        )
    }
}
