package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.database.ProjectDatabaseManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Pause all / Start: the new setting is the inverse of [paused], so clicking while paused resumes.
 * [wake] asks the runtime to reconcile after the store write, so it sees the new setting, and
 * bumping [reloadCounter] makes the Center reload its data.
 */
internal fun toggleDevicePause(store: AutomationStore, paused: Boolean, wake: () -> Unit, reloadCounter: MutableState<Int>) {
    store.setPaused(!paused)
    wake()
    reloadCounter.value += 1
}

/**
 * Clears any earlier error and applies the change on the IO dispatcher. On failure it shows the
 * exception message, or a generic one when the message is null. The refresh bump runs after
 * success and failure alike, so the list is reloaded from the store either way.
 */
internal fun toggleAutomation(
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String?>,
    projectDatabaseManager: ProjectDatabaseManager,
    scheduleService: AutomationScheduler,
    refreshToken: MutableState<Int>,
    registration: DeviceAutomationRegistration,
    target: AutomationControlState,
    preview: AutomationCenterActivationReview? = null,
) {
    scope.launch {
        error.value = null
        try {
            withContext(Dispatchers.IO) {
                runWithScope(projectDatabaseManager, registration, scheduleService, target, preview)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            error.value = e.message ?: "Could not update Automation."
        }
        refreshToken.value++
    }
}

/**
 * On failure pendingActivation keeps its previous value and only the error text is set. isLoading
 * is cleared only on success.
 */
internal fun previewAutomation(
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String?>,
    projectDatabaseManager: ProjectDatabaseManager,
    scheduleService: AutomationScheduler,
    pendingActivation: MutableState<AutomationCenterActivationReview?>,
    isLoading: MutableState<Boolean>,
    registration: DeviceAutomationRegistration,
) {
    scope.launch {
        error.value = null
        val result = withContext(Dispatchers.IO) {
            runWithScope(projectDatabaseManager, registration, scheduleService)
        }
        result.onSuccess { preview ->
            pendingActivation.value = preview
            isLoading.value = false
        }
        result.onFailure { e ->
            error.value = e.message ?: "Could not preview Automation."
        }
    }
}

/**
 * For example SAFETY_GATE_PAUSED becomes "Safety gate paused".
 */
internal fun describeState(state: AutomationControlState): String = formatLabel(state.name)

/**
 * Formats as weekday, day, short month, 24-hour time and zone name in the given zone, using the
 * default locale. An unknown zone id makes ZoneId.of throw, and the instant's ISO-8601 UTC text is
 * returned instead.
 */
fun formatEpochMillis(epochMillis: Long, zoneId: String): String {
    return runCatching {
        DateTimeFormatter
            .ofPattern("EEE d MMM, HH:mm z")
            .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.of(zoneId)))
    }.getOrDefault(Instant.ofEpochMilli(epochMillis).toString())
}

/**
 * Lowercases, turns underscores into spaces and capitalizes only the first character. For example
 * "RETRY_REVIEW_REQUIRED" becomes "Retry review required".
 */
internal fun formatLabel(value: String): String {
    return value.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}
