package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.registerReportWriter
import com.quameren.desktop.automation.reportWorkflow
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationPolicy
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.SchedulePreviewAcknowledgement
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The schedule dialog previews the edited form, and the acknowledged preview saves it. */
class ScheduleDialogPreviewTest {
    private val dir: File = Files.createTempDirectory("ipek-schedule-dialog").toFile()
    private val now = Instant.parse("2026-06-01T08:00:00Z").toEpochMilli()
    private val databases = ProjectDatabaseManager()
    private val device = AppWindowManager(File(dir, "automation.db"))
    private val workerTypes = WorkerTypeRegistry()
    private val scheduler = AutomationScheduler(AutomationPolicy(device) { now }, workerTypes, clock = { now })
    private val project = Project(id = "p1", name = "Project", folderPath = File(dir, "project").apply { mkdirs() }.path)
    private val lease = databases.acquire(project)
    private val workflow = reportWorkflow()

    init {
        workerTypes.registerReportWriter()
        runBlocking { lease.workflowRepository.saveWorkflow(workflow) }
    }

    @AfterTest
    fun close() {
        lease.close()
        databases.closeAll()
        device.close()
        dir.deleteRecursively()
    }

    @Test
    fun `the dialog previews its form in the chosen zone and the acknowledged preview is what gets saved`() = runBlocking {
        val rules = mutableStateListOf<ScheduleRule>(DailyScheduleRule("daily", "07:15"))
        val timezone = mutableStateOf("Europe/Berlin")
        val catchUp = mutableStateOf(true)
        val preview = mutableStateOf<AutomationSchedulePreview?>(null)
        ScheduleSaveLauncher(
            databases, project, scheduler, workflow, rules, timezone, catchUp,
            mutableStateOf(ScheduleOverlapPolicy.SKIP_NEW), mutableStateOf(ScheduleNotificationPolicy()), preview,
        ).invoke()

        val shown = requireNotNull(preview.value)
        assertTrue(shown.hardBlockers.isEmpty(), shown.hardBlockers.toString())
        assertEquals("Europe/Berlin", shown.normalizedDefinition.timezoneId)
        assertTrue(shown.normalizedDefinition.catchUpEnabled)
        assertEquals(ScheduleOverlapPolicy.SKIP_NEW, shown.normalizedDefinition.overlapPolicy)
        // 07:15 in Berlin summer time is 05:15 UTC; 1 June's run has passed at 08:00 UTC.
        assertEquals(Instant.parse("2026-06-02T05:15:00Z").toEpochMilli(), shown.nextOccurrences.first().plannedAt)

        scheduler.enableWithPreview(
            lease,
            project.name,
            UpsertAutomationScheduleCommand(
                workflowId = workflow.id,
                scheduleName = "Daily report",
                definition = buildDefinition(rules, timezone, catchUp, mutableStateOf(ScheduleOverlapPolicy.SKIP_NEW), mutableStateOf(ScheduleNotificationPolicy())),
                targetState = AutomationControlState.ACTIVE,
                expectedRevision = 0,
                operationId = "op-dialog",
                actorType = ActorType.USER,
            ),
            SchedulePreviewAcknowledgement(true, shown.previewDigest, shown.previewBasisAt, shown.expectedScheduleRevision, shown.workflowRevision),
        )

        val (stored, runs) = LoadScheduleLambda(databases, project, workflow).invoke(this).getOrThrow()
        assertEquals(AutomationControlState.ACTIVE, stored?.controlState)
        assertEquals("Europe/Berlin", stored?.definition?.timezoneId)
        assertTrue(runs.size <= 10)
    }
}
