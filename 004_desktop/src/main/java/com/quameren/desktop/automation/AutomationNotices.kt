package com.quameren.desktop.automation

import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import java.util.concurrent.atomic.AtomicReference

/** Lower-case sentence ending that describes [reasonCode] in an Automation notification. */
private fun describeReason(reasonCode: String): String = when (reasonCode) {
    "AUTOMATION_FAILURE_BACKOFF" -> "is waiting before another attempt after a recent unsuccessful run."
    "WORKFLOW_VALIDATION_FAILED" -> "needs review because the saved workflow cannot run."
    "PROJECT_UNAVAILABLE" -> "is waiting because its project is unavailable."
    "WORKFLOW_MISSING" -> "could not start because the workflow is unavailable."
    "RUN_TIMEOUT", "RUN_TIMEOUT_HUNG" -> "did not finish within the host safety timeout."
    "APP_RESTARTED_DURING_RUN" -> "was interrupted when Ipek restarted."
    "MISSED", "MISSED_DURING_RECOVERY" -> "missed a planned run while Ipek or this computer was unavailable."
    "PARTIAL_SUCCESS" -> "completed with warnings and may have incomplete output."
    "LARGE_FAN_OUT_ACKNOWLEDGEMENT_REQUIRED" -> "needs review because its per-item limit changed."
    "CONTROL_FLOW_INVALID" -> "needs review because its Condition/Route/Join design is invalid."
    "AUTO_PAUSED_FAILURE_BUDGET" -> "was paused after repeated consecutive unsuccessful runs."
    "ROUTE_SOURCE_UNAVAILABLE" -> "could not choose a Route path because its source was unavailable."
    "REGISTRY_OUT_OF_SYNC" -> "needs its schedule state refreshed."
    "RUN_START_MID_WORKFLOW" -> "did not run because it starts at a later step, a setup for replaying part of a run."
    else -> "could not complete its planned run."
}

/** Whether the registration's notification policy allows a notification for [reasonCode]. */
private fun shouldNotify(registration: DeviceAutomationRegistration, reasonCode: String): Boolean = when {
    // Checks run in order on substrings, not exact codes. MISSED_DURING_RECOVERY goes to
    // notifyOnMissed, WORKFLOW_VALIDATION_FAILED and RUN_TIMEOUT_HUNG go to notifyOnFailure.
    // AUTOMATION_FAILURE_BACKOFF and AUTO_PAUSED_FAILURE_BUDGET contain FAILURE, not FAILED, so
    // they fall through to notifyOnBlocked.
    reasonCode.contains("MISSED") -> registration.definition.notificationPolicy.notifyOnMissed
    reasonCode.contains("PARTIAL_SUCCESS") ->
        registration.definition.notificationPolicy.notifyOnPartialSuccess
    // Any code with FAILED, TIMEOUT or HUNG anywhere in it counts as a failure.
    reasonCode.contains("FAILED") ||
        reasonCode.contains("TIMEOUT") ||
        reasonCode.contains("HUNG") -> registration.definition.notificationPolicy.notifyOnFailure
    else -> registration.definition.notificationPolicy.notifyOnBlocked
}

/**
 * Tells the user, through the handler the tray installs, when an automation needs attention.
 * The registration's notification policy decides which reasons are shown, and one reason of one
 * schedule is shown at most once per [REPEAT_INTERVAL_MS]; repeats in between are counted in the
 * database as suppressed.
 */
class AutomationClient(
    private val database: AppWindowManager,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val attentionHandler = AtomicReference<(AutomationAttentionNotification) -> Boolean>({ false })

    fun setAttentionHandler(handler: (AutomationAttentionNotification) -> Boolean) {
        attentionHandler.set(handler)
    }

    fun reportFailure(registration: DeviceAutomationRegistration, reasonCode: String): Boolean =
        recordAttention(registration, reasonCode)

    /** Notifies for an occurrence or run outcome; successful outcomes need no attention. */
    fun reportOutcome(registration: DeviceAutomationRegistration, outcome: String): Boolean =
        outcome != "SUCCEEDED" && recordAttention(registration, outcome)

    /** Returns true when a notification was shown. */
    fun recordAttention(registration: DeviceAutomationRegistration, reasonCode: String): Boolean {
        if (!shouldNotify(registration, reasonCode)) return false
        val queries = database.queries
        val key = "${registration.projectId}\u0000${registration.scheduleId}\u0000$reasonCode"
        val now = clock()
        val previous = queries.selectNotificationDelivery(key).executeAsOneOrNull()
        if (previous != null && now - previous.lastDeliveredAt < REPEAT_INTERVAL_MS) {
            queries.upsertNotificationDelivery(
                key, registration.projectId, registration.scheduleId, reasonCode,
                previous.lastDeliveredAt, previous.suppressedCount + 1, now,
            )
            return false
        }
        val label = registration.scheduleName.ifBlank { registration.workflowName }
        val shown = runCatching {
            attentionHandler.get().invoke(
                AutomationAttentionNotification("Automation: $label", "\u201C${registration.workflowName}\u201D ${describeReason(reasonCode)}"),
            )
        }.getOrDefault(false)
        if (shown) {
            queries.upsertNotificationDelivery(key, registration.projectId, registration.scheduleId, reasonCode, now, 0L, now)
        }
        return shown
    }

    /** After a successful run, the next problem of the schedule is shown again without waiting out the repeat interval. */
    fun clearRunFailure(projectId: String, scheduleId: String) {
        database.queries.deleteNotificationDelivery(projectId, scheduleId)
    }

    companion object {
        const val REPEAT_INTERVAL_MS: Long = 60L * 60L * 1000L
    }
}
