package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.AgentControlChannel
import com.quameren.desktop.agentcontrol.IpekActorContext
import com.quameren.desktop.automation.AutomationConfigException
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.AutomationStateException
import com.quameren.desktop.automation.SchedulePreviewAcknowledgement
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.PersistenceStateException
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import java.util.Base64
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private fun JsonObject.requiredString(key: String): String =
  optionalString(key) ?: throw AutomationToolException("invalid_arguments", "$key is required.")

/**
 * Blank or whitespace-only values count as absent, as does JSON null. The 262144-character limit
 * applies after trimming.
 */
private fun JsonObject.optionalString(key: String): String? =
  this[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)?.also { value ->
    if (value.length > 262144) {
      throw AutomationToolException("invalid_arguments", "$key is too large.")
    }
  }

/**
 * A non-integer such as 1.5 yields null, so requiredLong reports it as not an integer.
 */
private fun JsonObject.optionalLong(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull

private fun JsonObject.requiredLong(key: String): Long =
  optionalLong(key) ?: throw AutomationToolException("invalid_arguments", "$key must be an integer.")

// Opaque paging cursor that encodes the list offset.
private fun automationCursor(offset: Int): String =
  Base64.getUrlEncoder().withoutPadding().encodeToString("automation:$offset".toByteArray(Charsets.UTF_8))

/**
 * Any decoding failure, a non-integer remainder or a negative offset is reported as
 * invalid_cursor. Offset 20 round-trips through "automation:20".
 */
private fun String.automationCursorOffset(): Int = runCatching {
  Base64.getUrlDecoder().decode(this).toString(Charsets.UTF_8).removePrefix("automation:").toInt()
}.getOrNull()?.takeIf { it >= 0 } ?: throw AutomationToolException("invalid_cursor", "The Automation cursor is invalid or expired.")

private fun JsonObject.controlState(key: String, fallback: AutomationControlState?): AutomationControlState {
  // An absent key falls back to the given state. A null fallback makes the key required. Matching
  // ignores case through uppercase().
  val value = optionalString(key) ?: return fallback ?: throw AutomationToolException("invalid_arguments", "$key is required.")
  return runCatching { AutomationControlState.valueOf(value.uppercase()) }
    .getOrElse { throw AutomationToolException("invalid_state", "Unknown Automation state '$value'.") }
}

private fun JsonObject.requiredDefinition(): WorkflowScheduleDefinition {
  val definitionJson = this["definition"] ?: throw AutomationToolException("invalid_arguments", "definition is required.")
  // The size is checked on the serialized JSON text before decoding, so oversized definitions are
  // rejected without being deserialized.
  if (definitionJson.toString().length > 262144) {
    throw AutomationToolException("invalid_schedule", "The schedule definition is too large.")
  }
  // Every decoding failure becomes the same invalid_schedule message, and the underlying parser
  // error is not returned.
  return runCatching { AutomationJsonSerializers.json().decodeFromJsonElement<WorkflowScheduleDefinition>(definitionJson) }
    .getOrElse {
      throw AutomationToolException(
        "invalid_schedule",
        "The schedule definition does not match the supported structured rule schema.",
      )
    }
}

private fun JsonObject.acknowledgementOrNull(): SchedulePreviewAcknowledgement? {
  // The acknowledgement exists only when confirmPreview is a boolean. Then all four preview fields
  // become required. False still yields an acknowledgement with confirmed = false.
  val confirmed = this["confirmPreview"]?.jsonPrimitive?.booleanOrNull ?: return null
  return SchedulePreviewAcknowledgement(
    confirmed = confirmed,
    previewDigest = requiredString("previewDigest"),
    previewBasisAt = requiredLong("previewBasisAt"),
    expectedScheduleRevision = requiredLong("expectedScheduleRevision"),
    expectedWorkflowRevision = requiredString("expectedWorkflowRevision"),
  )
}

/**
 * The when has no else branch, so adding an AgentControlChannel value stops compilation until it
 * is mapped here.
 */
private fun IpekActorContext.actorType(): ActorType =
  when (surface) {
    AgentControlChannel.EXTERNAL_MCP -> ActorType.EXTERNAL_MCP
    AgentControlChannel.UI -> ActorType.USER
  }

private fun StoredAutomationSchedule.scheduleJson(includeDefinition: Boolean): JsonObject =
  buildJsonObject {
    put("exists", true)
    put("scheduleId", id)
    put("workflowId", workflowId)
    put("workflowName", workflowName)
    put("scheduleName", name)
    put("controlState", controlState.name)
    put("scheduleRevision", revision)
    put("rulesDigest", rulesDigest)
    put("registrySyncState", registrySyncState.name)
    put("timezoneId", definition.timezoneId)
    put("catchUpEnabled", definition.catchUpEnabled)
    put("catchUpMaxAgeSeconds", definition.catchUpMaxAgeSeconds)
    put("overlapPolicy", definition.overlapPolicy.name)
    // Reports only whether a fan-out policy is stored, never its content.
    put("largeFanOutPolicyReviewed", unattendedFanOutPolicyJson != null)
    if (includeDefinition) {
      // Encoding and then parsing embeds the definition as a nested JSON object rather than a
      // string.
      put("definition", AutomationJsonSerializers.json().parseToJsonElement(AutomationJsonSerializers.json().encodeToString(definition)))
    }
    // Null timestamps are omitted rather than written as JSON null.
    enabledAt?.let { put("enabledAt", it) }
    pausedAt?.let { put("pausedAt", it) }
    completedAt?.let { put("completedAt", it) }
    deletedAt?.let { put("deletedAt", it) }
  }

private fun AutomationSchedulePreview.previewJson(): JsonObject =
  buildJsonObject {
    put("projectId", projectId)
    put("workflowId", workflowId)
    put("workflowRevision", workflowRevision)
    put("expectedScheduleRevision", expectedScheduleRevision)
    put("rulesDigest", rulesDigest)
    put("previewDigest", previewDigest)
    put("previewBasisAt", previewBasisAt)
    put("previewExpiresAt", previewExpiresAt)
    put("normalizedDefinition", AutomationJsonSerializers.json().parseToJsonElement(AutomationJsonSerializers.json().encodeToString(normalizedDefinition)))
    put("nextOccurrences", JsonArray(nextOccurrences.map { occurrence ->
      buildJsonObject {
        put("plannedAt", occurrence.plannedAt)
        put("localized", occurrence.localized)
        put("ruleIds", JsonArray(occurrence.ruleIds.map(::JsonPrimitive)))
        put("adjustedForDst", occurrence.adjustedForDst)
      }
    }))
    put("hardBlockers", JsonArray(hardBlockers.map(::JsonPrimitive)))
    put("warnings", JsonArray(warnings.map(::JsonPrimitive)))
    put("requiredAcknowledgements", JsonArray(requiredAcknowledgements.map(::JsonPrimitive)))
    unattendedFanOutPolicyJson?.let { put("unattendedFanOutPolicyJson", it) }
  }

private fun StoredAutomationOccurrence.occurrenceJson(includeDetails: Boolean = false): JsonObject =
  buildJsonObject {
    put("occurrenceId", id)
    put("scheduleId", scheduleId)
    put("workflowId", workflowId)
    put("workflowName", workflowName)
    put("plannedAt", plannedAt)
    put("status", status.name)
    reasonCode?.let { put("reasonCode", it) }
    put("late", isLate)
    put("catchUp", isCatchUp)
    delayMs?.let { put("delayMs", it) }
    runRequestId?.let { put("runRequestId", it) }
    runId?.let { put("runId", it) }
    runRelativePath?.let { put("runRelativePath", it) }
    absorbedIntoOccurrenceId?.let { put("absorbedIntoOccurrenceId", it) }
    // Rule ids, revisions and safeDetail are added only for detailed views. By default only the
    // summary fields are returned.
    if (includeDetails) {
      put("ruleIds", JsonArray(ruleIds.map(::JsonPrimitive)))
      previousPlannedAt?.let { put("previousPlannedAt", it) }
      previousSuccessfulPlannedAt?.let { put("previousSuccessfulPlannedAt", it) }
      workflowRevision?.let { put("workflowRevision", it) }
      runSpecHash?.let { put("runSpecHash", it) }
      safeDetail?.let { put("safeDetail", it) }
    }
  }

private fun JsonObject.summaryText(toolName: String): String =
  when (toolName) {
    "get_automation_capabilities" -> "Scheduling is available on this device while Ipek is running."
    "list_automations" -> "Listed ${(this["automations"] as? JsonArray)?.size ?: 0} Automation schedules."
    "preview_workflow_schedule" -> "Schedule preview is ready; review the timezone and next runs before enabling."
    "list_automation_occurrences" -> "Automation history loaded."
    "explain_automation_occurrence" -> "Automation occurrence explained."
    else -> "Automation updated successfully."
  }

/**
 * The first matching branch wins. The Automation and persistence types must stay above the
 * IllegalArgument and IllegalState branches in case they extend them.
 */
private fun automationErrorCode(throwable: Throwable): String = when (throwable) {
  is AutomationConfigException -> "automation_preview_ack_required"
  is AutomationStateException -> "automation_blocked"
  is PersistenceStateException -> "conflict"
  is IllegalArgumentException -> "invalid_arguments"
  is IllegalStateException -> "automation_state_error"
  else -> "automation_tool_error"
}

/**
 * Messages of the listed types are returned as they are. For IllegalStateException only the class
 * name is shown. Anything else gets a fixed message.
 */
private fun safeAutomationMessage(throwable: Throwable): String = when (throwable) {
  is AutomationConfigException,
  is AutomationStateException,
  is PersistenceStateException,
  is IllegalArgumentException,
  -> throwable.message ?: "The Automation request was invalid."
  is IllegalStateException -> "Automation state could not be synchronized (${throwable::class.simpleName})."
  else -> "Ipek could not safely complete the Automation request."
}
