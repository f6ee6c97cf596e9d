package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.registerReportWriter
import com.quameren.desktop.automation.reportWorkflow
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationOccurrenceText
import com.quameren.desktop.automation.AutomationPolicy
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.NewAutomationOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * On screen: the schedule dialog's preview/save/reload steps over its own state holders,
 * and the Automation Center's list, pause, reviewed resume and history over the same stores.
 */
class AutomationDialogsTest {
    private val dir: File = Files.createTempDirectory("ipek-automation-dialogs").toFile()
    private val now = Instant.parse("2026-06-01T08:00:00Z").toEpochMilli()
    private val databases = ProjectDatabaseManager()
    private val device = AppWindowManager(File(dir, "automation.db"))
    private val workerTypes = WorkerTypeRegistry()
    private val scheduler = AutomationScheduler(AutomationPolicy(device) { now }, workerTypes, clock = { now })
    private val project = Project(id = "p1", name = "Project", folderPath = File(dir, "project").apply { mkdirs() }.path)
    private val lease = databases.acquire(project)
    private val workflow = reportWorkflow()

    /** The state holders the schedule dialog owns, filled as a user would. */
    private val rules = mutableStateListOf<ScheduleRule>(DailyScheduleRule("daily", "07:15"))
    private val schedule = mutableStateOf<StoredAutomationSchedule?>(null)
    private val loading = mutableStateOf(false)
    private val loadFailed = mutableStateOf(false)
    private val error = mutableStateOf<String?>(null)
    private val runs = mutableStateOf<List<StoredAutomationOccurrence>>(emptyList())
    private val version = mutableStateOf<Long?>(null)
    private val name = mutableStateOf("Daily report")
    private val timezone = mutableStateOf("Europe/Berlin")
    private val catchUp = mutableStateOf(true)
    private val overlap = mutableStateOf(ScheduleOverlapPolicy.SKIP_NEW)
    private val notification = mutableStateOf(ScheduleNotificationPolicy())
    private val preview = mutableStateOf<AutomationSchedulePreview?>(null)
    private val busy = mutableStateOf(false)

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

    /** The main button's first step: ask for a preview of the current fields. */
    private fun pressPreview() = runBlocking {
        runAutomationAction(
            this, busy, error, preview, version, loading, loadFailed, databases, project, workflow, rules, schedule,
            runs, name, timezone, catchUp, overlap, notification,
        ) {
            ScheduleStateLauncher(databases, project, scheduler, workflow, rules, timezone, catchUp, overlap, notification, preview).invoke()
        }
    }

    private fun save(target: AutomationControlState, acknowledged: AutomationSchedulePreview?) = runBlocking {
        saveAutomationSchedule(
            databases, project, scheduler, workflow, schedule, name, rules, timezone, catchUp, overlap, notification,
            preview, version, this, loading, loadFailed, error, runs, busy, target, acknowledged,
        )
    }

    /** The Delete button of a stored schedule. */
    private fun pressDelete(stored: StoredAutomationSchedule) = runBlocking {
        runAutomationAction(
            this, busy, error, preview, version, loading, loadFailed, databases, project, workflow, rules, schedule,
            runs, name, timezone, catchUp, overlap, notification,
        ) {
            withContext(Dispatchers.IO) { RunWorkflowLambda(databases, project, scheduler, stored).invoke(this) }
            ScheduleStateLoader(
                loading, loadFailed, databases, project, workflow, false, rules, error, schedule, runs, version, name,
                timezone, catchUp, overlap, notification,
            ).invoke(this)
        }
    }

    @Test
    fun `the previewed form is saved as on and read back into the dialog's fields`() {
        pressPreview()
        val shown = assertNotNull(preview.value, error.value)
        // 07:15 in Berlin summer time is 05:15 UTC; 1 June's run has passed at 08:00 UTC.
        assertEquals(Instant.parse("2026-06-02T05:15:00Z").toEpochMilli(), shown.nextOccurrences.first().plannedAt)

        save(AutomationControlState.ACTIVE, shown)

        assertNull(error.value)
        assertFalse(busy.value)
        assertNull(preview.value, "a saved preview is used up")
        val stored = assertNotNull(schedule.value)
        assertEquals(AutomationControlState.ACTIVE, stored.controlState)
        assertEquals("Daily report", stored.name)
        assertEquals(stored.revision, version.value)
        // Read back through the project's store, not the dialog's copy.
        val reread = AutomationScheduleStore(lease).findScheduleByWorkflow(workflow.id)
        assertEquals("Europe/Berlin", reread?.definition?.timezoneId)
        assertEquals(listOf<ScheduleRule>(DailyScheduleRule("daily", "07:15")), reread?.definition?.rules?.rules)
        assertTrue(reread?.definition?.catchUpEnabled == true)
        assertEquals(ScheduleOverlapPolicy.SKIP_NEW, reread?.definition?.overlapPolicy)
    }

    @Test
    fun `enabling without the shown preview is refused, keeps the edits, and saving as off needs none`() {
        save(AutomationControlState.ACTIVE, null)
        assertTrue(error.value.orEmpty().contains("Preview"), error.value)
        assertNull(schedule.value)
        assertFalse(busy.value)

        // A preview taken before an edit does not cover the edited time.
        pressPreview()
        val stale = assertNotNull(preview.value)
        rules[0] = DailyScheduleRule("daily", "08:30")
        save(AutomationControlState.ACTIVE, stale)
        assertTrue(error.value.orEmpty().contains("changed after preview"), error.value)
        assertNull(preview.value)
        assertNull(schedule.value)
        assertEquals(DailyScheduleRule("daily", "08:30"), rules.single(), "the failed save keeps the user's edits")

        save(AutomationControlState.OFF, null)
        assertNull(error.value)
        assertEquals(AutomationControlState.OFF, schedule.value?.controlState)
        assertEquals(listOf<ScheduleRule>(DailyScheduleRule("daily", "08:30")), schedule.value?.definition?.rules?.rules)
    }

    @Test
    fun `a schedule is deleted from the dialog, which then shows none, and leaves this device's registrations`() {
        pressPreview()
        save(AutomationControlState.ACTIVE, preview.value)
        assertEquals(1, device.store().listRegistrations().size)

        pressDelete(assertNotNull(schedule.value))

        assertNull(error.value)
        assertNull(schedule.value)
        assertNull(AutomationScheduleStore(lease).findScheduleByWorkflow(workflow.id))
        assertTrue(device.store().listRegistrations().isEmpty())
    }

    @Test
    fun `Pause all stops automatic starts on this computer and Start resumes them`() {
        val projects = ProjectRepositoryImpl(SettingsPreferenceStore(PropertiesSettings(Properties())), databases, { AutoCloseable {} }, {})
        val loader = AutomationHistoryLoader(AutomationStore(device) { now }, projects, databases, mutableStateOf("Schedules"))
        var wakes = 0
        val reload = mutableStateOf(0)

        toggleDevicePause(device.store(), runBlocking { loader.load() }.devicePaused, { wakes++ }, reload)
        assertTrue(runBlocking { loader.load() }.devicePaused)
        toggleDevicePause(device.store(), runBlocking { loader.load() }.devicePaused, { wakes++ }, reload)
        assertFalse(runBlocking { loader.load() }.devicePaused)
        assertEquals(2, wakes)
        assertEquals(2, reload.value)
    }

    @Test
    fun `the automation center lists the schedule, pauses it, resumes it after review and shows its history`() {
        pressPreview()
        save(AutomationControlState.ACTIVE, preview.value)
        val projects = ProjectRepositoryImpl(SettingsPreferenceStore(PropertiesSettings(Properties())), databases, { AutoCloseable {} }, {})
        runBlocking { projects.registerProject(project).getOrThrow() }
        val tab = mutableStateOf("Schedules")
        val loader = AutomationHistoryLoader(AutomationStore(device) { now }, projects, databases, tab)
        val listed = runBlocking { loader.load() }.registrations.single()
        assertEquals(schedule.value?.id, listed.scheduleId)
        assertEquals(AutomationControlState.ACTIVE, listed.controlState)

        val message = mutableStateOf<String?>(null)
        val reload = mutableStateOf(0)
        runBlocking { toggleAutomation(this, message, databases, scheduler, reload, listed, AutomationControlState.PAUSED) }
        assertNull(message.value)
        assertEquals(1, reload.value)
        val paused = runBlocking { loader.load() }.registrations.single()
        assertEquals(AutomationControlState.PAUSED, paused.controlState)

        // Resume goes through a review of the next runs; confirming it turns the schedule back on.
        val review = mutableStateOf<AutomationDialogTarget?>(null)
        val confirmed = mutableStateOf(true)
        runBlocking { previewAutomation(this, message, databases, scheduler, review, confirmed, paused) }
        val shown = assertNotNull(review.value, message.value)
        assertTrue(shown.preview.hardBlockers.isEmpty())
        assertFalse(confirmed.value, "every review starts unconfirmed")
        runBlocking { toggleAutomation(this, message, databases, scheduler, reload, shown.registration, AutomationControlState.ACTIVE, shown) }
        assertNull(message.value)
        assertEquals(AutomationControlState.ACTIVE, runBlocking { loader.load() }.registrations.single().controlState)

        // A registration whose schedule is gone from its project shows an error and opens no review.
        review.value = null
        runBlocking { previewAutomation(this, message, databases, scheduler, review, confirmed, paused.copy(scheduleId = "gone")) }
        assertEquals("The schedule is no longer available in its project.", message.value)
        assertNull(review.value)

        // History: read from every listed project only on the History tab, newest first.
        val scheduleId = paused.scheduleId
        runBlocking {
            val store = AutomationScheduleStore(lease)
            listOf(now - 7_200_000 to OccurrenceState.SUCCEEDED, now - 3_600_000 to OccurrenceState.SKIPPED_OVERLAP).forEach { (at, status) ->
                store.persistOccurrence(
                    NewAutomationOccurrence(id = "occ-$at", scheduleId = scheduleId, workflowId = workflow.id, workflowName = workflow.name, plannedAt = at, ruleIds = listOf("daily"), status = status),
                )
            }
        }
        assertTrue(runBlocking { loader.load() }.history.isEmpty())
        tab.value = "History"
        val history = runBlocking { loader.load() }.history
        assertEquals(listOf(OccurrenceState.SKIPPED_OVERLAP, OccurrenceState.SUCCEEDED), history.map { it.occurrence.status })
        assertEquals("Project", history.first().projectName)
        assertEquals("Europe/Berlin", history.first().timezoneId)
        assertEquals(
            "The prior run was still active and this Automation is set to skip new runs.",
            AutomationOccurrenceText.statusMessage(history.first().occurrence),
        )
    }
}
