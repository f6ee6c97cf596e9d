/*
 * Turns a stored Automation occurrence into two English sentences for the user: why it ended as it
 * did, and what to do next. Both functions are plain lookups with no shared state. Each checks
 * known reason codes first, so a code outranks the status, and falls back to the occurrence status
 * when no code matches. The two tables list different codes. For example, PROJECT_UNAVAILABLE has
 * its own status message but gets its recovery hint from the status branch.
 */
package com.quameren.desktop.automation

import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.domain.usecases.builder.RunStartDescriptions
import java.util.Locale

/**
 * Stateless, so callers use it directly and it can be called from any thread.
 */
object AutomationOccurrenceText {
    /**
     * Explains why an occurrence ended as it did, using its reason code when one is known and
     * otherwise its status.
     */
    fun statusMessage(occurrence: StoredAutomationOccurrence): String = when (occurrence.reasonCode) {
        "CATCH_UP_EXPIRED" -> "This planned time was more than 24 hours old when Ipek returned, so it was not run."
        "APP_SHUTTING_DOWN" -> "Ipek began quitting before this planned run could start; it remains eligible for catch-up."
        "WORKFLOW_VALIDATION_FAILED" -> "The saved workflow failed validation immediately before this planned run started."
        "PROJECT_UNAVAILABLE" -> "The project folder was unavailable on this computer at the planned time."
        "CONTROL_FLOW_INVALID" -> "The saved Condition/Route/Join design was invalid when this planned run was prepared."
        "ROUTE_SOURCE_UNAVAILABLE" -> "A Route could not read the file, folder, pin, or upstream output it needs to choose a path."
        "AUTOMATION_FAILURE_BACKOFF" -> "Ipek deferred this planned time to avoid repeatedly running a workflow that recently failed."
        "WORKFLOW_ALREADY_ACTIVE" -> "The prior run was still active when this planned time arrived."
        "AUTO_PAUSED_FAILURE_BUDGET" -> "Ipek paused this Automation after repeated consecutive unsuccessful runs."
        "APP_RESTARTED_DURING_RUN" -> "Ipek restarted before this scheduled run finished."
        // The occurrence's own detail text, else the general description of a later run start.
        "RUN_START_MID_WORKFLOW" -> occurrence.safeDetail ?: RunStartDescriptions.laterStepLabel
        else -> when (occurrence.status) {
            // Status fallback, reached for a null reason code or any code not matched above.
            OccurrenceState.COALESCED -> "A newer eligible planned time represented this missed window."
            OccurrenceState.SKIPPED_OVERLAP -> "The prior run was still active and this Automation is set to skip new runs."
            OccurrenceState.PAUSED -> "Automatic starts were paused for this planned time."
            OccurrenceState.MISSED -> "Ipek or this computer was unavailable and this planned time was not run."
            OccurrenceState.BLOCKED -> "A required workflow or device prerequisite prevented the run from starting."
            OccurrenceState.FAILED -> "The workflow started but did not complete successfully."
            OccurrenceState.PARTIAL_SUCCESS -> "The workflow completed with warnings and may have incomplete output."
            // A status not listed here gets a generated sentence. The enum name is lower-cased
            // with Locale.ROOT, so the text does not depend on the machine's locale, and
            // underscores become spaces. A constant named NOT_STARTED would read "This occurrence
            // is not started."
            OccurrenceState.SUCCEEDED -> "The workflow completed for this planned time."
            else -> "This occurrence is " +
                occurrence.status.name.lowercase(Locale.ROOT).replace('_', ' ') + "."
        }
    }

    /**
     * Suggested next step for the user, chosen by reason code first and then by status.
     */
    fun recoveryHint(occurrence: StoredAutomationOccurrence): String = when {
        // Conditions are tried top to bottom and the first true one wins. For example, a FAILED
        // occurrence whose reason code is AUTOMATION_FAILURE_BACKOFF gets the backoff hint, not
        // the run-logs hint.
        occurrence.reasonCode == "CATCH_UP_EXPIRED" ->
            "No automatic replay is pending. Use Run now if this old window still matters."
        occurrence.reasonCode == "CONTROL_FLOW_INVALID" ->
            "Open the workflow, repair the highlighted flow-control issue, save it, then use Run now or wait for the next planned time."
        occurrence.reasonCode == "ROUTE_SOURCE_UNAVAILABLE" ->
            "Restore or rebind the Route source, then use Run now or wait for the next planned time."
        occurrence.reasonCode == "RUN_START_MID_WORKFLOW" ->
            "Set the workflow's run start back to the beginning and remove the pinned bindings that replaced the skipped steps' outputs, then run the whole workflow once before relying on the Automation."
        occurrence.reasonCode == "WORKFLOW_VALIDATION_FAILED" ->
            "Open the workflow, fix the reported validation error, save it, then run it manually before resuming Automation."
        occurrence.reasonCode == "AUTOMATION_FAILURE_BACKOFF" ->
            "Inspect the latest failed run. Ipek will wait before the next automatic attempt."
        occurrence.reasonCode == "AUTO_PAUSED_FAILURE_BUDGET" ->
            "Inspect and fix the linked failures, run the workflow successfully, then explicitly resume Automation."
        // The status checks are reached only when the reason code is null or none of the codes
        // tested above.
        occurrence.status == OccurrenceState.PARTIAL_SUCCESS ->
            "Inspect the linked run's failed items and retry them before relying on its output."
        occurrence.status == OccurrenceState.BLOCKED ->
            "Inspect the current workflow and required workers/inputs, then use Run now or wait for the next planned time."
        occurrence.status == OccurrenceState.FAILED ->
            "Inspect the linked run logs and artifacts; scheduled workflow failures are not automatically retried."
        // After MISSED, every other status, such as SUCCEEDED, COALESCED, PAUSED or
        // SKIPPED_OVERLAP, gets the closing generic hint.
        occurrence.status == OccurrenceState.MISSED ->
            "Keep Ipek running and the computer awake, or enable 24-hour catch-up for future missed times."
        else -> "Inspect the linked run when available; this status alone does not require a schedule change."
    }
}
