package com.quameren.desktop.automation

import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class TrayControllerTest {
    private val dir: File = Files.createTempDirectory("ipek-tray").toFile()
    private val device = AppWindowManager(File(dir, "automation.db"))
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val coordinator = WorkflowRunCoordinator(
        databaseManager = ProjectDatabaseManager(),
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors),
    )

    @AfterTest
    fun close() {
        coordinator.close()
        device.close()
        dir.deleteRecursively()
    }

    @Test
    fun `without a system tray nothing is claimed, notifications report false and closing hides nothing`() {
        var shown = 0
        val tray = TrayController(
            store = device.store(),
            coordinator = coordinator,
            iconImage = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
            showApp = { shown++ },
            reopenApp = { shown++ },
            quitApp = { shown++ },
            reconcile = {},
        )

        // Tests run headless, where the platform offers no tray.
        assertFalse(tray.show())
        assertFalse(tray.showNotification("Automation needs attention", "A run was missed."))
        tray.close()
        assertEquals(0, shown)
    }
}
