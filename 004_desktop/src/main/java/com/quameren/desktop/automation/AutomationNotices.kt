package com.quameren.desktop.automation

import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration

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
