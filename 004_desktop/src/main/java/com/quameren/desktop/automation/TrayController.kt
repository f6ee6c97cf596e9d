/*
 * Puts an icon in the system tray with a popup menu for opening the app, the automation center,
 * pausing all automations and quitting. show installs the icon once and starts a background loop.
 * The loop reads registrations and the pause flag from the store and run states from the
 * coordinator, then passes the counts to the AWT event thread to relabel the menu and tooltip.
 * close undoes show and stops the loop. The started flag makes both calls idempotent and lets show
 * run again after close.
 */
package com.quameren.desktop.automation

import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import java.awt.CheckboxMenuItem
import java.awt.EventQueue
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TrayController(
    private val store: AutomationStore,
    private val coordinator: WorkflowRunCoordinator,
    private val iconImage: Image,
    private val showApp: () -> Unit,
    private val reopenApp: () -> Unit,
    private val quitApp: () -> Unit,
    private val reconcile: () -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : AutoCloseable {
    /**
     * Set back to false when adding the icon fails, so a later show can retry.
     */
    private val started = AtomicBoolean(false)
    /**
     * Non-null only while the icon is in the tray; showNotification uses it to tell whether the
     * tray is up.
     */
    private var trayIcon: TrayIcon? = null
    private var refreshJob: Job? = null

    fun show(): Boolean {
        // Returns false if the platform has no tray or the icon is already shown. compareAndSet
        // claims the started state before any AWT object is built.
        if (!SystemTray.isSupported() || !started.compareAndSet(false, true)) return false
        val icon = TrayIcon(
            iconImage,
            "Lumora"
        ).apply { isImageAutoSize = true; addActionListener { showApp() } }
        val menu = PopupMenu()
        val activeItem = MenuItem("Lumora Automation").apply { isEnabled = false }
        val nextRunItem = MenuItem("No scheduled runs").apply { isEnabled = false }
        val openItem = MenuItem("Open Lumora").apply { addActionListener { showApp() } }
        val centerItem = MenuItem("Automation Center and history").apply { addActionListener { reopenApp() } }
        val pauseItem = CheckboxMenuItem("Pause all automations")
        pauseItem.addItemListener { onPauseToggled(pauseItem) }
        val quitItem = MenuItem("Quit Lumora").apply { addActionListener { quitApp() } }
        listOf(activeItem, nextRunItem, openItem, centerItem).forEach(menu::add)
        menu.addSeparator(); menu.add(pauseItem); menu.addSeparator(); menu.add(quitItem)
        icon.popupMenu = menu
        trayIcon = icon
        // If the tray rejects the icon, the flag and the icon field are reset and false is
        // returned before the refresh loop is launched.
        runCatching { SystemTray.getSystemTray().add(icon) }.onFailure { started.set(false); trayIcon = null; return false }
        // Refreshes the menu labels every 15 seconds while the tray is shown.
        refreshJob = scope.launch {
            while (isActive) {
                // A store failure counts as no registrations, so the loop keeps running and the
                // labels fall back to 0 automations and No scheduled runs.
                val registrations = runCatching { store.registrations() }.getOrElse { emptyList() }
                // Compares the control state by its enum name.
                val active = registrations.count { it.controlState.name == "ACTIVE" }
                val attention = registrations.count { it.healthState == "ATTENTION" }
                // Earliest planned time, or null when no registration has one. For example,
                // planned times 500 and 300 give 300.
                val nextRun = registrations.mapNotNull { it.nextPlannedAt }.minOrNull()
                // Counts runs in the coordinator's current snapshot whose status is not finished.
                val activeRuns = coordinator.states.value.count { !it.status.isFinished }
                val paused = runCatching { store.isPaused() }.getOrElse { false }
                // Menu items and the tray icon are changed on the event dispatch thread, so the
                // values computed here are captured into the queued task.
                EventQueue.invokeLater {
                    refreshMenuLabels(
                        activeItem, nextRunItem, nextRun, pauseItem, paused, icon, active, activeRuns, attention
                    )
                }
                delay(15_000)
            }
        }
        return true
    }

    /**
     * Returns false when no icon is shown. The title and message are cut to 80 and 240 characters
     * and always shown as a warning.
     */
    fun showNotification(title: String, message: String): Boolean {
        val icon = trayIcon ?: return false
        icon.displayMessage(title.take(80), message.take(240), TrayIcon.MessageType.WARNING)
        return true
    }

    private fun updateTooltip() {
        trayIcon?.toolTip = "Lumora — Automation state updated"
    }

    override fun close() {
        // Only the call that flips started from true to false tears down, so repeated close calls
        // do nothing.
        if (!started.compareAndSet(true, false)) return
        refreshJob?.cancel()
        trayIcon?.let { runCatching { SystemTray.getSystemTray().remove(it) } }
        trayIcon = null
        // Cancels children but not the scope's own job, so a later show can still launch a new
        // loop.
        scope.coroutineContext.cancelChildren()
    }

    private fun onPauseToggled(item: CheckboxMenuItem) {
        // Stores the checkbox's current state as the pause flag. A failed write is ignored and
        // reconcile still runs; the next refresh resets the checkbox from the stored value.
        runCatching { store.setPaused(item.state) }
        reconcile()
        updateTooltip()
    }

    private fun refreshMenuLabels(activeItem: MenuItem, nextRunItem: MenuItem, nextRunAt: Long?, pauseItem: CheckboxMenuItem, paused: Boolean, icon: TrayIcon, activeCount: Int, activeRuns: Int, attention: Int) {
        val active = buildString {
            // For example, 3 active, 2 running and 1 needing attention give "3 automations on · 2
            // running · 1 needs attention"; a count of 1 drops the plural s.
            append(activeCount); append(" automation"); if (activeCount != 1) append('s'); append(" on")
            if (activeRuns > 0) append(" · ").append(activeRuns).append(" running")
            if (attention > 0) append(" · ").append(attention).append(" needs attention")
        }
        activeItem.label = active
        // A null earliest time keeps the default text.
        nextRunItem.label = nextRunAt?.let(NextRunFormatter::nextRunLabel) ?: "No scheduled runs"
        pauseItem.state = paused
        icon.toolTip = "Lumora — ${activeItem.label}. ${nextRunItem.label}"
    }
}
