package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.mutableStateOf
import com.quameren.dashboard.sdk.ActionResult
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.dashboard.ActionConfirmation
import com.quameren.desktop.dashboard.DashboardPreparedAction
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import com.quameren.desktop.dashboard.ProjectionReconciler
import com.quameren.desktop.datastore.ProjectDbStore
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The publish dialog's hosting reload and snapshot step over a session whose hosting is the build's stand-in. */
class PublishDialogLoadTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-dashboard-publish").toFile()
    private val device = AppWindowManager(File(projectRoot, "automation.db"))
    private val session = DashboardSession(
        projectId = "p1",
        dataDirectory = projectRoot,
        dashboardId = "project-dashboard",
        projectDbStore = ProjectDbStore(),
        automationStore = AutomationStore(device),
        projectionReconciler = object : ProjectionReconciler {
            override suspend fun reconcileProjection(action: DashboardPreparedAction, timeoutMillis: Long?): ActionConfirmation =
                error("no action expected")

            override suspend fun reconcilePlan(plan: ActionResult.Plan, timeoutMillis: Long?): DashboardPreparedAction =
                error("no action expected")
        },
        lastGoodFile = projectRoot,
    )

    @AfterTest
    fun close() {
        session.close()
        device.close()
        projectRoot.deleteRecursively()
    }

    @Test
    fun `a failed hosting reload keeps the lists and the sign-in, shows why and ends busy`() = runBlocking {
        val destination = HostedDashboardDestination("d1", "shop", "Shop", "Team", "dash.example", 1, 1, "example")
        val signedIn = mutableStateOf(true)
        val busy = mutableStateOf(true)
        val destinations = mutableStateOf(listOf(destination))
        val releases = mutableStateOf(emptyList<HostedDashboardRelease>())
        val message = mutableStateOf<String?>(null)

        LoadDashboardJob(session, signedIn, destinations, message, releases, busy).runSuspend(this)

        assertTrue("unavailable" in message.value.orEmpty(), message.value)
        assertEquals(listOf(destination), destinations.value)
        assertTrue(signedIn.value)
        assertFalse(busy.value)
    }

    @Test
    fun `a snapshot is refused while no dashboard build is active`() = runBlocking {
        val status = session.automation.buildStatus()
        assertNotNull(status.blockingReason)
        val failure = runCatching { LoadProjectLambda(session).runSuspend() }.exceptionOrNull()
        assertTrue("Build and activate" in failure?.message.orEmpty(), failure.toString())
    }
}
