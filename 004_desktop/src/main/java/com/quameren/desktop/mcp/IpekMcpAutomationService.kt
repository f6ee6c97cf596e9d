/*
 * Exposes device-wide and per-project workflow Automation scheduling as MCP tools. listTools
 * returns a catalog built once in the companion. callTool sends a catalog tool name and its JSON
 * arguments to the scheduler, the project schedule store or the device registry, and wraps the
 * payload or the failure in a ControlToolResult. Project-scoped tools run through withProject,
 * which accepts only the project open in the current session and builds a store over its database
 * lease. Mutations carry an expected revision and an operation id, and failures become stable
 * error codes, sometimes with recovery details. Argument parsing and JSON rendering are file-level
 * extension helpers at the end.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.IpekActorContext
import com.quameren.desktop.agentcontrol.ProjectSessionHandle
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.automation.AutomationOccurrenceText
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeleteAutomationScheduleCommand
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseLease

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import com.quameren.desktop.agentcontrol.AgentControlChannel
import com.quameren.desktop.automation.AutomationConfigException
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.AutomationStateException
import com.quameren.desktop.automation.SchedulePreviewAcknowledgement
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.PersistenceStateException
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import java.util.Base64
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.longOrNull

/**
 * scheduleService computes schedule previews and applies upserts and deletes against a project
 * database lease. deviceRepository holds the device-wide pause flag, the device id and the
 * registrations of schedules from every project, so it needs no open project. wakeRuntime is
 * invoked only by set_device_automation_pause, right after the flag changes.
 */
class IpekMcpAutomationService(
    private val scheduleService: AutomationScheduler,
    private val deviceRepository: AutomationStore,
    private val wakeRuntime: () -> Unit,
) {
    /**
     * Returns the same list instance on every call, in the declaration order of toolDefinitions.
     */
    fun listTools(): List<IpekMcpToolDefinition> = toolDefinitions

    /**
     * A null return means the name is not one of these tools. Any catalog name yields a result: a
     * success payload, or an error payload with ok=false that the fold below builds from whatever
     * was thrown during dispatch.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    suspend fun callTool(
        name: String,
        args: JsonObject,
        context: IpekActorContext,
    ): ControlToolResult? {
        // toolNames is derived from toolDefinitions, so this guard and the when branches must stay
        // in step. A catalog name with no branch reaches error("unreachable"), whose
        // IllegalStateException becomes an automation_state_error result rather than a null.
        if (name !in toolNames) return null
        // runCatching catches every Throwable from the dispatch, including argument errors from
        // the helpers and requireNotNull failures, so each one is turned into an error result by
        // onFailure instead of escaping to the caller.
        return runCatching {
            when (name) {
                "get_automation_capabilities" -> capabilities()

                "list_automations" -> listAutomations(args)

                "set_device_automation_pause" -> {
                    // booleanOrNull reads the primitive's content strictly, so JSON true/false and
                    // the strings "true"/"false" are accepted, while 1, "yes" or a missing key
                    // fall through to the invalid_arguments error. An object or array value makes
                    // jsonPrimitive throw IllegalArgumentException, which also maps to
                    // invalid_arguments.
                    val paused = args["paused"]?.jsonPrimitive?.booleanOrNull ?: throw AutomationToolException(
                        "invalid_arguments",
                        "paused must be true or false.",
                    )
                    // The flag is stored before wakeRuntime runs, so anything that the wake sets
                    // off reads the new value.
                    deviceRepository.setPaused(paused)
                    wakeRuntime()
                    buildJsonObject {
                        put("paused", paused)
                        put("deviceId", deviceRepository.deviceId())
                    }
                }

                "get_workflow_automation" -> withProject(args) { store, session ->
                    val workflowId = requiredString(args, "workflowId")
                    // A workflow without a schedule is reported as exists=false, a normal result.
                    // resolveWorkflowSchedule, used by the other tools, throws
                    // automation_not_found in that case instead.
                    val schedule = store.findScheduleByWorkflow(workflowId)
                    if (schedule == null) {
                        buildJsonObject {
                            put("exists", false)
                            put("workflowId", workflowId)
                        }
                    } else {
                        // Previews the stored definition under the schedule's current control
                        // state, so the preview matches what the schedule does now.
                        val activePreview = scheduleService.computeSnapshot(
                            requireNotNull(session.databaseLease),
                            workflowId,
                            schedule.definition,
                            schedule.controlState,
                        )
                        buildJsonObject {
                            // The schedule fields are copied flat into the response. The argument
                            // named includeNextOccurrence is what scheduleJson uses to decide
                            // whether the full definition is embedded.
                            scheduleJson(schedule, includeNextOccurrence = true)
                                .forEach { (key, value) -> put(key, value) }
                            put("preview", previewJson(activePreview))
                            // A schedule that is not ACTIVE also gets a preview computed as if it
                            // were ACTIVE, so the caller sees the runs, blockers and
                            // acknowledgement fields that turning it on would need without calling
                            // preview_workflow_schedule first.
                            if (schedule.controlState != AutomationControlState.ACTIVE) {
                                val activation = scheduleService.computeSnapshot(
                                    requireNotNull(session.databaseLease),
                                    workflowId,
                                    schedule.definition,
                                    AutomationControlState.ACTIVE,
                                )
                                put("activationPreview", previewJson(activation))
                            }
                            // Registry view for this device: pause flag, effective state and
                            // health, read from deviceRepository rather than from the project
                            // store.
                            put(
                                "operationalState",
                                operationalState(session.project.id, schedule.id),
                            )
                        }
                    }
                }

                "preview_workflow_schedule" -> withProject(args) { store, session ->
                    val definition = if (args["definition"] != null) {
                        requiredDefinition(args)
                    } else {
                        resolveWorkflowSchedule(args, store).definition
                    }
                    // Defaults to ACTIVE when targetState is omitted. Unknown names fail inside
                    // controlState with invalid_state, and the check below also turns away PAUSED
                    // and COMPLETED.
                    val targetState = controlState(
                        args,
                        "targetState",
                        AutomationControlState.ACTIVE,
                    )
                    if (targetState != AutomationControlState.ACTIVE &&
                        targetState != AutomationControlState.OFF
                    ) {
                        throw AutomationToolException(
                            "invalid_state",
                            "Preview targetState must be ACTIVE or OFF.",
                        )
                    }
                    // workflowId is read again with the same helper. optionalString trims it, so
                    // the value equals the one used for the stored-schedule lookup.
                    previewJson(
                        scheduleService.computeSnapshot(
                            requireNotNull(session.databaseLease),
                            requiredString(args, "workflowId"),
                            definition,
                            targetState,
                        ),
                    )
                }

                "upsert_workflow_schedule" -> withProject(args) { store, session ->
                    val targetState = controlState(args, "targetState", AutomationControlState.OFF)
                    if (targetState != AutomationControlState.ACTIVE && targetState != AutomationControlState.OFF) {
                        throw AutomationToolException(
                            "invalid_state",
                            "Create or update Automation as ACTIVE or OFF; use the state tool to pause it.",
                        )
                    }
                    // withProject has already rejected a session without a lease, so this guards
                    // only the re-read of session.databaseLease.
                    val projectLease = requireNotNull(session.databaseLease)
                    val workflowId = requiredString(args, "workflowId")
                    // The definition is parsed before the mutation, outside the inner runCatching,
                    // so a malformed definition fails with invalid_schedule and the recovery path
                    // below can preview the same definition.
                    val definition = requiredDefinition(args)
                    // Failures from building the command or from enableWithPreview are handed to
                    // mutationErrorWithRecovery. Conflict, missing acknowledgement and blocked
                    // errors come back with the current revision and a fresh preview. Any other
                    // error is rethrown unchanged and reaches onFailure as before.
                    val mutation = runCatching {
                        scheduleService.enableWithPreview(
                            projectLease,
                            session.project.name,
                            UpsertAutomationScheduleCommand(
                                workflowId = workflowId,
                                scheduleId = optionalString(args, "scheduleId"),
                                scheduleName = requiredString(args, "scheduleName"),
                                definition = definition,
                                targetState = targetState,
                                expectedRevision = requiredLong(args, "expectedScheduleRevision"),
                                operationId = requiredString(args, "operationId"),
                                actorType = context.actorType(),
                                actorClient = context.clientName,
                                unattendedFanOutPolicyJson = optionalString(
                                    args,
                                    "unattendedFanOutPolicyJson",
                                ),
                            ),
                            acknowledgementOrNull(args),
                        )
                    }.getOrElse { error ->
                        throw mutationErrorWithRecovery(
                            error,
                            store,
                            projectLease,
                            workflowId,
                            definition,
                            targetState,
                        )
                    }
                    // The response reflects the schedule as saved, not the request. The final
                    // preview is recomputed from the saved workflowId, definition and control
                    // state, so its digest and basis fit the next acknowledgement.
                    buildJsonObject {
                        scheduleJson(mutation.schedule, includeNextOccurrence = true)
                            .forEach { (key, value) -> put(key, value) }
                        put("operationId", mutation.operationId)
                        put("appliedNow", mutation.appliedNow)
                        put("operationalState", operationalState(session.project.id, mutation.schedule.id))
                        put(
                            "preview",
                            previewJson(
                                scheduleService.computeSnapshot(
                                    projectLease,
                                    mutation.schedule.workflowId,
                                    mutation.schedule.definition,
                                    mutation.schedule.controlState,
                                ),
                            ),
                        )
                    }
                }

                "set_workflow_automation_state" -> withProject(args) { store, session ->
                    val existing = resolveWorkflowSchedule(args, store)
                    // With a null fallback, a missing targetState makes controlState throw
                    // invalid_arguments ("targetState is required."). An unrecognised name throws
                    // invalid_state.
                    val targetState = controlState(args, "targetState", null)
                        ?: throw AutomationToolException("invalid_state", "Choose ACTIVE, PAUSED, or OFF.")
                    // COMPLETED is a valid enum name but not a state a caller can set, so only
                    // ACTIVE, PAUSED and OFF get past this point.
                    if (targetState == AutomationControlState.COMPLETED) {
                        throw AutomationToolException("invalid_state", "Choose ACTIVE, PAUSED, or OFF.")
                    }
                    val projectLease = requireNotNull(session.databaseLease)
                    // stateSchema takes no fan-out policy. When turning on, the policy comes from
                    // a fresh ACTIVE snapshot of the stored definition. For PAUSED or OFF, the
                    // stored policy is kept as it is.
                    val activationPolicy = if (targetState == AutomationControlState.ACTIVE) {
                        scheduleService.computeSnapshot(
                            projectLease,
                            existing.workflowId,
                            existing.definition,
                            targetState,
                        ).unattendedFanOutPolicyJson
                    } else {
                        existing.unattendedFanOutPolicyJson
                    }
                    // Same upsert command as upsert_workflow_schedule, but the name, definition
                    // and schedule id come from the stored schedule, so only the control state and
                    // the fan-out policy can change.
                    val mutation = runCatching {
                        scheduleService.enableWithPreview(
                            projectLease,
                            session.project.name,
                            UpsertAutomationScheduleCommand(
                                workflowId = existing.workflowId,
                                scheduleId = existing.id,
                                scheduleName = existing.name,
                                definition = existing.definition,
                                targetState = targetState,
                                expectedRevision = requiredLong(args, "expectedScheduleRevision"),
                                operationId = requiredString(args, "operationId"),
                                actorType = context.actorType(),
                                actorClient = context.clientName,
                                unattendedFanOutPolicyJson = activationPolicy,
                            ),
                            acknowledgementOrNull(args),
                        )
                    }.getOrElse { error ->
                        throw mutationErrorWithRecovery(
                            error,
                            store,
                            projectLease,
                            existing.workflowId,
                            existing.definition,
                            targetState,
                        )
                    }
                    // Built like the upsert response, so callers can read both tools' results the
                    // same way.
                    buildJsonObject {
                        scheduleJson(mutation.schedule, includeNextOccurrence = true)
                            .forEach { (key, value) -> put(key, value) }
                        put("operationId", mutation.operationId)
                        put("appliedNow", mutation.appliedNow)
                        put("operationalState", operationalState(session.project.id, mutation.schedule.id))
                        put(
                            "preview",
                            previewJson(
                                scheduleService.computeSnapshot(
                                    projectLease,
                                    mutation.schedule.workflowId,
                                    mutation.schedule.definition,
                                    mutation.schedule.controlState,
                                ),
                            ),
                        )
                    }
                }

                "delete_workflow_schedule" -> withProject(args) { store, session ->
                    val schedule = resolveWorkflowSchedule(args, store)
                    // Deletion is not wrapped in mutationErrorWithRecovery. A stale revision still
                    // maps to conflict through automationErrorCode, but the error carries no
                    // currentScheduleRevision and no freshPreview.
                    val mutation = scheduleService.saveRecord(
                        requireNotNull(session.databaseLease),
                        DeleteAutomationScheduleCommand(
                            scheduleId = schedule.id,
                            expectedRevision = requiredLong(args, "expectedScheduleRevision"),
                            operationId = requiredString(args, "operationId"),
                            actorType = context.actorType(),
                            actorClient = context.clientName,
                        ),
                    )
                    buildJsonObject {
                        // The definition is left out of the deleted schedule's response. The
                        // timestamps, including deletedAt when set, are still rendered.
                        scheduleJson(mutation.schedule, includeNextOccurrence = false)
                            .forEach { (key, value) -> put(key, value) }
                        put("operationId", mutation.operationId)
                        put("appliedNow", mutation.appliedNow)
                        put("operationalState", operationalState(session.project.id, mutation.schedule.id))
                    }
                }

                "list_automation_occurrences" -> withProject(args) { store, _ ->
                    val scheduleId = requiredString(args, "scheduleId")
                    // An omitted limit gives 50, and other values are clamped rather than
                    // rejected: limit 0 becomes 1 and limit 1000 becomes 500.
                    val pageSize = optionalLong(args, "limit")?.toInt()?.coerceIn(1, 500) ?: 50
                    // Without a before cursor, Long.MAX_VALUE asks the store for the first page.
                    val before = optionalLong(args, "before") ?: Long.MAX_VALUE
                    val occurrences = store.listOccurrencesPage(scheduleId, before, pageSize)
                    buildJsonObject {
                        put("scheduleId", scheduleId)
                        putJsonArray("occurrences") {
                            occurrences.forEach { add(occurrenceJson(it)) }
                        }
                        // nextBefore is set only when the page came back full. It is the plannedAt
                        // of the last occurrence returned, to be passed back as before. When
                        // exactly pageSize occurrences remain, the next call returns an empty page
                        // with no nextBefore.
                        if (occurrences.size == pageSize) {
                            occurrences.lastOrNull()?.let { oldest ->
                                put("nextBefore", oldest.plannedAt)
                            }
                        }
                    }
                }

                "explain_automation_occurrence" -> withProject(args) { store, _ ->
                    val occurrence = store.findOccurrenceById(requiredString(args, "occurrenceId"))
                        ?: throw AutomationToolException("occurrence_not_found", "The Automation occurrence was not found.")
                    buildJsonObject {
                        // Detailed rendering adds rule ids, previous planned times, the workflow
                        // revision, the run spec hash and the safe detail to the basic occurrence
                        // fields.
                        occurrenceJson(occurrence, includeExplanation = true)
                            .forEach { (key, value) -> put(key, value) }
                        // The human-readable explanation and recovery hint come from
                        // AutomationOccurrenceText and are placed next to the raw status and
                        // reason code.
                        put(
                            "explanation",
                            AutomationOccurrenceText.statusMessage(occurrence),
                        )
                        put(
                            "suggestedAction",
                            AutomationOccurrenceText.recoveryHint(occurrence),
                        )
                    }
                }

                else -> error("unreachable")
            }
        }.fold(
            onSuccess = { payload ->
                ControlToolResult(
                    text = summaryText(payload, name),
                    structuredContent = buildJsonObject {
                        // ok is written first and the payload keys are copied after it, so a
                        // payload key named ok would replace it.
                        put("ok", true)
                        payload.forEach { (key, value) -> put(key, value) }
                    },
                    isError = false,
                )
            },
            onFailure = { error ->
                val automationError = error as? AutomationToolException
                val code = automationError?.code ?: error.automationErrorCode()
                val message = automationError?.message ?: safeAutomationMessage(error)
                ControlToolResult(
                    text = message,
                    structuredContent = buildJsonObject {
                        // Error payloads share the same top-level shape as successes (ok, then
                        // fields), which matches automationOutputSchema's open
                        // additionalProperties.
                        put("ok", false)
                        put("errorCode", code)
                        put("message", message)
                        // Recovery details, such as currentScheduleRevision and freshPreview from
                        // mutationErrorWithRecovery, are flattened into the top level of the error
                        // payload.
                        automationError?.details?.forEach { (key, value) -> put(key, value) }
                        // Exactly one next-step hint is added per error. Both project session
                        // codes share the same text, and every other code, including
                        // invalid_arguments and automation_not_found, gets the generic hint.
                        putJsonArray("suggestedNextActions") {
                            when (code) {
                                "project_session_mismatch" ->
                                    add(JsonPrimitive("Open the addressed project in Ipek or use an external MCP session scoped to it."))
                                "automation_blocked" ->
                                    add(JsonPrimitive("Fix what the message names in the workflow, tell the user, then call preview_workflow_schedule again before turning the Automation on."))
                                "conflict" ->
                                    add(JsonPrimitive("Call get_workflow_automation, use its current revision, and preview again before retrying."))
                                "project_session_unavailable" ->
                                    add(JsonPrimitive("Open the addressed project in Ipek or use an external MCP session scoped to it."))
                                "automation_preview_ack_required" ->
                                    add(JsonPrimitive("Call preview_workflow_schedule again and retry with its exact acknowledgement fields."))
                                else ->
                                    add(JsonPrimitive("Inspect the current Automation state and correct the named argument or blocker."))
                            }
                        }
                    },
                    isError = true,
                )
            },
        )
    }

    /**
     * Runs [block] against the project open in Ipek, after checking that it is the
     * project the arguments address and that its database is available.
     */
    private inline fun withProject(
        args: JsonObject,
        block: (AutomationScheduleStore, ProjectSessionHandle) -> JsonObject,
    ): JsonObject {
        // Only the single session held by SessionHolder is considered. With no open project, every
        // project-scoped tool fails here, while list_automations and the device tools keep
        // working.
        val session = SessionHolder.currentSession()
            ?: throw AutomationToolException(
                "project_session_unavailable",
                "Open or select the requested project in Ipek.",
            )
        // A missing projectId fails with invalid_arguments inside requiredString. A projectId is
        // compared after trimming, so " p1 " matches a session project with id "p1".
        if (requiredString(args, "projectId") != session.project.id) {
            throw AutomationToolException(
                "project_session_mismatch",
                "This call can manage Automation only for the project open in Ipek. " +
                    "Open the requested project first (open_project), then retry.",
            )
        }
        // The open project may have no database lease, and the store below cannot be built without
        // one.
        val lease = session.databaseLease ?: throw AutomationToolException(
            "project_session_unavailable",
            "The requested project database is unavailable.",
        )
        // A new store is built over the lease for every call, so no store state is carried between
        // tool calls.
        return block(AutomationScheduleStore(lease), session)
    }

    /**
     * Apart from the device id and the pause flag, every value here is fixed in code, including
     * second-level intervals and the 24-hour catch-up limit that definitionSchema also describes.
     */
    private fun capabilities(): JsonObject = buildJsonObject {
        put("available", true)
        put("deviceId", deviceRepository.deviceId())
        put("devicePaused", deviceRepository.isPaused())
        putJsonArray("triggerTypes") { add(JsonPrimitive("SCHEDULE")) }
        putJsonArray("ruleTypes") {
            listOf("ONCE", "INTERVAL", "DAILY", "WEEKLY", "MONTHLY").forEach { add(JsonPrimitive(it)) }
        }
        put("minimumIntervalSeconds", 1L)
        put("supportsSecondPrecision", true)
        put("maximumAutomaticCatchUpHours", 24)
        put("runsWhileIpekIsQuit", false)
        put("wakesSleepingComputer", false)
        put("folderArrivalAvailable", false)
        put("webhookAvailable", false)
        // The tools list is taken from the same catalog that listTools returns, so names and
        // purposes cannot drift apart.
        putJsonArray("tools") {
            toolDefinitions.forEach {
                add(
                    buildJsonObject {
                        put("name", it.name)
                        put("purpose", it.description)
                    },
                )
            }
        }
        put(
            "nextAction",
            "Call list_automations, then get_workflow_automation for the workflow you want to manage.",
        )
    }

    /**
     * Works from the device registration list, not from withProject, so it lists schedules from
     * every registered project even when none is open, and projectId is only an optional filter.
     */
    private fun listAutomations(args: JsonObject): JsonObject {
        val projectId = optionalString(args, "projectId")
        val controlStateFilter = optionalString(args, "controlState")
        val healthFilter = optionalString(args, "healthState")
        // Unlike list_automation_occurrences, an out-of-range limit is rejected rather than
        // clamped. For example, limit 500 fails with invalid_arguments.
        val limit = (optionalLong(args, "limit") ?: 50L).toInt()
        if (limit !in 1..200) {
            throw AutomationToolException("invalid_arguments", "limit must be between 1 and 200.")
        }
        val cursor = optionalString(args, "cursor")
        // The cursor holds only an offset into the list as filtered and sorted on each call. A bad
        // cursor fails in automationCursorOffset with invalid_cursor.
        val offset = cursor?.automationCursorOffset() ?: 0
        val filtered = deviceRepository.listRegistrations()
            .filter { projectId == null || it.projectId == projectId }
            .filter {
                // Filters compare case-insensitively, so controlState "paused" matches PAUSED and
                // healthState "attention" matches ATTENTION.
                controlStateFilter == null ||
                    it.controlState.name.equals(controlStateFilter, ignoreCase = true)
            }
            .filter { healthFilter == null || it.healthState.equals(healthFilter, ignoreCase = true) }
            .sortedWith(
                compareBy<DeviceAutomationRegistration> { it.healthState != "ATTENTION" }
                    .thenBy { it.nextPlannedAt ?: Long.MAX_VALUE }
                    .thenBy { it.scheduleId },
            )
        // An offset past the end gives an empty page and no nextCursor. For example, offset 300
        // over 120 schedules gives zero entries.
        val page = filtered.drop(offset).take(limit)
        // The pause flag is read once, so devicePaused and every entry's effectiveState in this
        // response agree.
        val paused = deviceRepository.isPaused()
        return buildJsonObject {
            put("devicePaused", paused)
            if (paused) {
                put("deviceNotice", DEVICE_PAUSED_NOTICE)
            }
            putJsonArray("automations") {
                page.forEach { registration ->
                    add(
                        buildJsonObject {
                            put("projectId", registration.projectId)
                            put("workflowId", registration.workflowId)
                            put("scheduleId", registration.scheduleId)
                            put("projectName", registration.projectName)
                            put("workflowName", registration.workflowName)
                            put("scheduleName", registration.scheduleName)
                            put("controlState", registration.controlState.name)
                            put("effectiveState", effectiveState(paused, registration))
                            put("healthState", registration.healthState)
                            registration.healthReasonCode?.let { put("healthReasonCode", it) }
                            registration.nextPlannedAt?.let { put("nextPlannedAt", it) }
                            put("timezoneId", registration.definition.timezoneId)
                            put("scheduleRevision", registration.scheduleRevision)
                        },
                    )
                }
            }
            // Example: with 120 matches and limit 50, offset 0 emits a cursor for 50, and offset
            // 50 emits a cursor for 100. Offset 100 returns 20, and since 100 + 20 is not less
            // than 120, no cursor is emitted.
            if (offset + page.size < filtered.size) {
                put("nextCursor", (offset + page.size).automationCursor())
            }
        }
    }

    /**
     * What the device will actually do, from the device pause flag plus the
     * schedule's control state. A PAUSED schedule whose health reason is the
     * failure budget reports AUTO_PAUSED instead of PAUSED_SCHEDULE.
     */
    private fun effectiveState(
        devicePaused: Boolean,
        registration: DeviceAutomationRegistration,
    ): String = when (registration.controlState) {
        // COMPLETED, OFF and PAUSED ignore the device flag. Only ACTIVE schedules change their
        // reported state when the whole device is paused.
        AutomationControlState.COMPLETED -> "COMPLETED"
        AutomationControlState.OFF -> "OFF"
        AutomationControlState.PAUSED -> {
            if (registration.healthReasonCode == "AUTO_PAUSED_FAILURE_BUDGET") {
                "AUTO_PAUSED"
            } else {
                "PAUSED_SCHEDULE"
            }
        }
        // Example: an ACTIVE schedule on a device that is paused reports PAUSED_DEVICE, while its
        // controlState stays ACTIVE.
        AutomationControlState.ACTIVE -> if (devicePaused) "PAUSED_DEVICE" else "ACTIVE"
        else -> registration.controlState.name
    }

    /**
     * Joins the project-side schedule with the device registry by project and schedule id. When no
     * registration is found, only the pause fields and registeredOnThisDevice=false are returned.
     */
    private fun operationalState(projectId: String, scheduleId: String): JsonObject = buildJsonObject {
        val paused = deviceRepository.isPaused()
        put("devicePaused", paused)
        if (paused) {
            put("deviceNotice", DEVICE_PAUSED_NOTICE)
        }
        val registration = deviceRepository.findRegistration(projectId, scheduleId)
        put("registeredOnThisDevice", registration != null)
        if (registration != null) {
            put("controlState", registration.controlState.name)
            put("effectiveState", effectiveState(paused, registration))
            put("healthState", registration.healthState)
            registration.healthReasonCode?.let { put("healthReasonCode", it) }
            registration.nextPlannedAt?.let { put("nextPlannedAt", it) }
        }
    }

    /**
     * For conflict, missing-acknowledgement and blocked errors, returns an error that
     * carries the schedule's current revision and, when it can be computed, a fresh
     * preview so the caller can retry. Every other error is returned unchanged.
     */
    private fun mutationErrorWithRecovery(
        error: Throwable,
        store: AutomationScheduleStore,
        lease: ProjectDatabaseLease,
        workflowId: String,
        definition: WorkflowScheduleDefinition,
        state: AutomationControlState,
    ): Throwable {
        // The code comes from the same mapping onFailure uses, so only AutomationConfigException,
        // AutomationStateException and PersistenceStateException are treated as recoverable here.
        val code = error.automationErrorCode()
        if (code !in AUTOMATION_RECOVERABLE_ERRORS) return error
        // 0 when the workflow has no schedule, which is the revision the upsert schema asks for
        // when creating.
        val currentRevision = store.findScheduleByWorkflow(workflowId)?.revision ?: 0L
        // The fresh preview is best effort. If computing it fails too, the original error is still
        // reported and freshPreview is simply left out.
        val preview = runCatching {
            previewJson(
                scheduleService.computeSnapshot(
                    lease,
                    workflowId,
                    definition,
                    state,
                ),
            )
        }.getOrNull()
        // The returned exception carries the mapped code explicitly, so onFailure reads code,
        // message and details from it instead of mapping the original exception type again.
        return AutomationToolException(
            code = code,
            message = safeAutomationMessage(error),
            details = buildJsonObject {
                put("currentScheduleRevision", currentRevision)
                if (preview != null) {
                    put("freshPreview", preview)
                }
            },
        )
    }

    /**
     * Shared by preview, state and delete. It always resolves by workflowId, and a supplied
     * scheduleId only has to equal the schedule found.
     */
    private fun resolveWorkflowSchedule(
        args: JsonObject,
        store: AutomationScheduleStore,
    ): StoredAutomationSchedule {
        val workflowId = requiredString(args, "workflowId")
        val schedule = store.findScheduleByWorkflow(workflowId)
            ?: throw AutomationToolException("automation_not_found", "This workflow has no Automation schedule.")
        val declaredSchedule = optionalString(args, "scheduleId")
        if (declaredSchedule != null && declaredSchedule != schedule.id) {
            throw AutomationToolException(
                "automation_identity_mismatch",
                "scheduleId does not belong to the requested workflow. Refresh Automation state and retry.",
            )
        }
        return schedule
    }

    // The helpers below are written as extensions at the end of this file; callTool calls them
    // with the receiver as the first argument.
    private fun requiredString(args: JsonObject, key: String): String = args.requiredString(key)

    private fun optionalString(args: JsonObject, key: String): String? = args.optionalString(key)

    private fun optionalLong(args: JsonObject, key: String): Long? = args.optionalLong(key)

    private fun requiredLong(args: JsonObject, key: String): Long = args.requiredLong(key)

    /**
     * fallback is returned only when the key is absent or blank. A present but unknown value still
     * fails.
     */
    private fun controlState(
        args: JsonObject,
        key: String,
        fallback: AutomationControlState?,
    ): AutomationControlState = args.controlState(key, fallback)

    private fun requiredDefinition(args: JsonObject): WorkflowScheduleDefinition = args.requiredDefinition()

    private fun acknowledgementOrNull(args: JsonObject): SchedulePreviewAcknowledgement? = args.acknowledgementOrNull()

    /**
     * includeNextOccurrence is passed to scheduleJson's includeDefinition parameter. It controls
     * whether the definition is embedded and nothing else.
     */
    private fun scheduleJson(schedule: StoredAutomationSchedule, includeNextOccurrence: Boolean): JsonObject =
        schedule.scheduleJson(includeNextOccurrence)

    private fun previewJson(preview: AutomationSchedulePreview): JsonObject = preview.previewJson()

    private fun occurrenceJson(
        occurrence: StoredAutomationOccurrence,
        includeExplanation: Boolean = false,
    ): JsonObject = occurrence.occurrenceJson(includeExplanation)

    private fun summaryText(payload: JsonObject, toolName: String): String = payload.summaryText(toolName)

    /**
     * Member extension with no parameters. It calls the file-level automationErrorCode(throwable)
     * overload, which has a different arity.
     */
    private fun Throwable.automationErrorCode(): String = automationErrorCode(this)

    /**
     * Used by listAutomations to turn the next offset into a nextCursor string.
     */
    private fun Int.automationCursor(): String = automationCursor(this)

    /**
     * Builds the JSON Schema objects in the tool catalog. The companion calls it once while
     * toolDefinitions is initialised.
     */
    private object ToolCatalog {
        // Title is derived from the name. For example, "list_automation_occurrences" becomes "List
        // Automation Occurrences". Every tool gets idempotentHint=true and the same output schema,
        // and a tool without an input schema accepts only an empty object.
        fun tool(
            name: String,
            description: String,
            inputSchema: JsonObject? = null,
            readOnly: Boolean = true,
            destructive: Boolean = false,
        ): IpekMcpToolDefinition = IpekMcpToolDefinition(
            name = name,
            description = description,
            title = name.split("_").joinToString(" ") { part ->
                part.replaceFirstChar { first -> first.uppercase() }
            },
            inputSchema = inputSchema ?: buildJsonObject {
                put("type", "object")
                put("additionalProperties", false)
            },
            outputSchema = automationOutputSchema(),
            readOnlyHint = readOnly,
            destructiveHint = destructive,
            idempotentHint = true,
        )

        // Strict schemas give plain types with no descriptions and reject unknown properties.
        fun projectWorkflowSchema(): JsonObject = strictSchema(
            required = listOf("projectId", "workflowId"),
            properties = mapOf("projectId" to "string", "workflowId" to "string"),
        )

        // The schema marks targetState as required, while callTool still defaults it to ACTIVE
        // when it is left out.
        fun previewSchema(): JsonObject = objectSchema(
            required = listOf("projectId", "workflowId", "targetState"),
            properties = mapOf(
                "projectId" to scalarSchema("string", "Exact project ID."),
                "workflowId" to scalarSchema("string", "Exact workflow ID."),
                "scheduleId" to scalarSchema(
                    "string",
                    "Optional existing schedule ID; workflowId is still required for project scoping.",
                ),
                "definition" to definitionSchema(),
                "targetState" to enumSchema("ACTIVE", "OFF"),
            ),
        )

        // The acknowledgement fields are optional here. At runtime, acknowledgementOrNull requires
        // previewDigest, previewBasisAt and expectedWorkflowRevision once confirmPreview is sent
        // at all.
        fun upsertSchema(): JsonObject = objectSchema(
            required = listOf(
                "projectId",
                "workflowId",
                "scheduleName",
                "definition",
                "targetState",
                "expectedScheduleRevision",
                "operationId",
            ),
            properties = mapOf(
                "projectId" to scalarSchema("string", "Exact project ID from list_projects."),
                "workflowId" to scalarSchema("string", "Exact workflow ID from list_workflows."),
                "scheduleId" to scalarSchema(
                    "string",
                    "Existing schedule ID when updating; omit when creating.",
                ),
                "scheduleName" to scalarSchema("string", "Short user-facing Automation name."),
                "definition" to definitionSchema(),
                "targetState" to enumSchema("ACTIVE", "OFF"),
                "expectedScheduleRevision" to scalarSchema(
                    "integer",
                    "Revision returned by preview; 0 when creating.",
                ),
                "operationId" to scalarSchema(
                    "string",
                    "Stable unique ID for this intended mutation. " +
                        "Reuse it only when retrying the exact same operation.",
                ),
                "confirmPreview" to scalarSchema("boolean", "Must be true when targetState is ACTIVE."),
                "previewDigest" to scalarSchema(
                    "string",
                    "Exact previewDigest returned by preview_workflow_schedule.",
                ),
                "previewBasisAt" to scalarSchema(
                    "integer",
                    "Exact epoch-millisecond previewBasisAt returned by preview_workflow_schedule.",
                ),
                "expectedWorkflowRevision" to scalarSchema(
                    "string",
                    "Exact workflowRevision returned by preview_workflow_schedule. " +
                        "Required together with confirmPreview (turning on or resuming).",
                ),
                "unattendedFanOutPolicyJson" to scalarSchema(
                    "string",
                    "Exact unattendedFanOutPolicyJson returned by preview; never construct or edit it.",
                ),
            ),
        )

        // No definition or fan-out policy property: set_workflow_automation_state reuses the
        // stored definition and picks the policy itself.
        fun stateSchema(): JsonObject = objectSchema(
            required = listOf(
                "projectId",
                "workflowId",
                "targetState",
                "expectedScheduleRevision",
                "operationId",
            ),
            properties = mapOf(
                "projectId" to scalarSchema("string", "Exact project ID."),
                "workflowId" to scalarSchema("string", "Exact workflow ID."),
                "scheduleId" to scalarSchema("string", "Optional schedule ID for identity verification."),
                "targetState" to enumSchema("ACTIVE", "PAUSED", "OFF"),
                "expectedScheduleRevision" to scalarSchema(
                    "integer",
                    "Current revision from get_workflow_automation or preview.",
                ),
                "operationId" to scalarSchema(
                    "string",
                    "Stable unique ID for this intended state change; reuse it for an exact retry.",
                ),
                "confirmPreview" to scalarSchema(
                    "boolean",
                    "Must be true when turning on or resuming.",
                ),
                "previewDigest" to scalarSchema(
                    "string",
                    "Exact digest from preview_workflow_schedule when turning on or resuming.",
                ),
                "previewBasisAt" to scalarSchema(
                    "integer",
                    "Exact epoch-millisecond basis from preview_workflow_schedule.",
                ),
                "expectedWorkflowRevision" to scalarSchema(
                    "string",
                    "Exact workflow revision from preview_workflow_schedule. " +
                        "Required together with confirmPreview (turning on or resuming).",
                ),
            ),
        )

        // scheduleId is listed but optional, and is used only for the identity check in
        // resolveWorkflowSchedule.
        fun deleteSchema(): JsonObject = strictSchema(
            required = listOf("projectId", "workflowId", "expectedScheduleRevision", "operationId"),
            properties = mapOf(
                "projectId" to "string",
                "workflowId" to "string",
                "scheduleId" to "string",
                "expectedScheduleRevision" to "integer",
                "operationId" to "string",
            ),
        )

        // Maps each property name to a bare type string. required is written only when non-empty,
        // and additionalProperties is always false.
        fun strictSchema(
            required: List<String>,
            properties: Map<String, String>,
        ): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                properties.forEach { (name, type) ->
                    putJsonObject(name) { put("type", type) }
                }
            }
            if (required.isNotEmpty()) put("required", JsonArray(required.map { JsonPrimitive(it) }))
            put("additionalProperties", false)
        }

        // Like strictSchema but takes full property schemas, so descriptions and enums can be
        // nested. additionalProperties defaults to false.
        fun objectSchema(
            required: List<String> = emptyList(),
            properties: Map<String, JsonObject> = emptyMap(),
            description: String? = null,
            additionalProperties: Boolean = false,
        ): JsonObject = buildJsonObject {
            put("type", "object")
            description?.let { put("description", it) }
            put("properties", JsonObject(properties))
            if (required.isNotEmpty()) put("required", JsonArray(required.map { JsonPrimitive(it) }))
            put("additionalProperties", additionalProperties)
        }

        fun scalarSchema(type: String, description: String? = null): JsonObject = buildJsonObject {
            put("type", type)
            description?.let { put("description", it) }
        }

        // Always a string schema whose allowed values are exactly the given names.
        fun enumSchema(vararg values: String): JsonObject = buildJsonObject {
            put("type", "string")
            put("enum", JsonArray(values.map { JsonPrimitive(it) }))
        }

        fun arraySchema(items: JsonObject, description: String?): JsonObject = buildJsonObject {
            put("type", "array")
            description?.let { put("description", it) }
            put("items", items)
        }

        // rules is an object that wraps its own rules array plus schemaVersion, as the description
        // example shows ({"rules":{"schemaVersion":1,"rules":[...]}}), not a bare array.
        fun definitionSchema(): JsonObject {
            val rules = objectSchema(
                required = listOf("rules"),
                properties = mapOf(
                    "schemaVersion" to scalarSchema("integer"),
                    "rules" to arraySchema(
                        ruleSchema(),
                        "One to 32 structured recurrence rules.",
                    ),
                ),
                description = null,
            )
            return objectSchema(
                required = listOf("timezoneId", "rules"),
                properties = mapOf(
                    "timezoneId" to scalarSchema("string", "Fixed IANA timezone, for example Europe/Amsterdam."),
                    "rules" to rules,
                    "catchUpEnabled" to scalarSchema(
                        "boolean",
                        "Run one latest missed window on return, up to 24 hours.",
                    ),
                    "catchUpMaxAgeSeconds" to scalarSchema(
                        "integer",
                        "Must be 86400 in this version.",
                    ),
                    "overlapPolicy" to enumSchema("QUEUE_ONE_LATEST", "SKIP_NEW"),
                    "notificationPolicy" to objectSchema(
                        emptyList(),
                        mapOf(
                            "notifyOnFailure" to scalarSchema("boolean"),
                            "notifyOnPartialSuccess" to scalarSchema("boolean"),
                            "notifyOnBlocked" to scalarSchema("boolean"),
                            "notifyOnMissed" to scalarSchema("boolean"),
                        ),
                        null,
                    ),
                ),
                additionalProperties = false,
                description = "Workflow-level time schedule. Example: " +
                    "{\"timezoneId\":\"Europe/Amsterdam\",\"rules\":{\"schemaVersion\":1," +
                    "\"rules\":[{\"type\":\"INTERVAL\",\"id\":\"poll\",\"every\":5," +
                    "\"unit\":\"MINUTES\",\"anchorLocalTime\":\"00:00\"}]}," +
                    "\"catchUpEnabled\":true,\"catchUpMaxAgeSeconds\":86400," +
                    "\"overlapPolicy\":\"QUEUE_ONE_LATEST\"}. " +
                    "Use structured rules; do not send cron text.",
            )
        }

        // oneOf lists five rule shapes, each fixed by its type enum. MONTHLY requires neither
        // dayOfMonth nor lastDay at the schema level, and their either-or is only stated in the
        // description.
        fun ruleSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            put("description", "Exactly one ONCE, INTERVAL, DAILY, WEEKLY, or MONTHLY rule shape.")
            // Used for the daysOfWeek arrays of both INTERVAL and WEEKLY rules.
            val dayNames = listOf(
                "MONDAY",
                "TUESDAY",
                "WEDNESDAY",
                "THURSDAY",
                "FRIDAY",
                "SATURDAY",
                "SUNDAY",
            )
            put(
                "oneOf",
                JsonArray(
                    listOf(
                        objectSchema(
                            listOf("type", "id", "localDate", "localTime"),
                            mapOf(
                                "type" to enumSchema("ONCE"),
                                "id" to scalarSchema("string"),
                                "localDate" to scalarSchema("string", "YYYY-MM-DD in the schedule timezone."),
                                "localTime" to scalarSchema("string", "HH:mm or HH:mm:ss local wall-clock time."),
                            ),
                            null,
                        ),
                        objectSchema(
                            listOf("type", "id", "every", "unit", "anchorLocalTime"),
                            mapOf(
                                "type" to enumSchema("INTERVAL"),
                                "id" to scalarSchema("string"),
                                "every" to scalarSchema("integer"),
                                "unit" to enumSchema("SECONDS", "MINUTES", "HOURS"),
                                "anchorLocalTime" to scalarSchema(
                                    "string",
                                    "HH:mm or HH:mm:ss daily cadence anchor.",
                                ),
                                "daysOfWeek" to arraySchema(enumSchema(*dayNames.toTypedArray()), null),
                                "windowStart" to scalarSchema(
                                    "string",
                                    "Optional inclusive HH:mm or HH:mm:ss.",
                                ),
                                "windowEnd" to scalarSchema(
                                    "string",
                                    "Optional exclusive HH:mm or HH:mm:ss; must be after windowStart.",
                                ),
                            ),
                            null,
                        ),
                        objectSchema(
                            listOf("type", "id", "localTime"),
                            mapOf(
                                "type" to enumSchema("DAILY"),
                                "id" to scalarSchema("string"),
                                "localTime" to scalarSchema(
                                    "string",
                                    "HH:mm or HH:mm:ss local wall-clock time.",
                                ),
                            ),
                            null,
                        ),
                        objectSchema(
                            listOf("type", "id", "daysOfWeek", "localTime"),
                            mapOf(
                                "type" to enumSchema("WEEKLY"),
                                "id" to scalarSchema("string"),
                                "daysOfWeek" to arraySchema(enumSchema(*dayNames.toTypedArray()), null),
                                "localTime" to scalarSchema(
                                    "string",
                                    "HH:mm or HH:mm:ss local wall-clock time.",
                                ),
                            ),
                            null,
                        ),
                        objectSchema(
                            listOf("type", "id", "localTime"),
                            mapOf(
                                "type" to enumSchema("MONTHLY"),
                                "id" to scalarSchema("string"),
                                "dayOfMonth" to scalarSchema(
                                    "integer",
                                    "Day 1-31; omit when lastDay is true.",
                                ),
                                "lastDay" to scalarSchema("boolean"),
                                "localTime" to scalarSchema(
                                    "string",
                                    "HH:mm or HH:mm:ss local wall-clock time.",
                                ),
                            ),
                            null,
                        ),
                    ),
                ),
            )
        }

        // Only ok is required and additional properties are allowed, because callTool flattens
        // every payload field next to ok.
        fun automationOutputSchema(): JsonObject = objectSchema(
            required = listOf("ok"),
            properties = mapOf(
                "ok" to scalarSchema("boolean", "Whether the operation succeeded."),
                "errorCode" to scalarSchema("string", "Stable safe error code when ok is false."),
                "message" to scalarSchema(
                    "string",
                    "Safe actionable error message when ok is false.",
                ),
            ),
            description = null,
            additionalProperties = true,
        )
    }

    private companion object {
        /**
         * Added to list_automations and operationalState responses whenever the device pause flag
         * is set.
         */
        const val DEVICE_PAUSED_NOTICE =
            "Automatic starts are paused on this device (Pause all). No schedule " +
                "starts until set_device_automation_pause(paused=false) or Resume all " +
                "in Automation Center; nextPlannedAt keeps advancing and every skipped " +
                "occurrence is recorded as PAUSED/DEVICE_PAUSED."

        /**
         * Ten tools, one for each named branch in callTool. readOnly and destructive only set the
         * hints, and delete_workflow_schedule is the only tool marked destructive.
         */
        val toolDefinitions: List<IpekMcpToolDefinition> = listOf(
            ToolCatalog.tool(
                "get_automation_capabilities",
                "Inspect recurring, timer, schedule, and cron-style Automation features " +
                    "and device limitations available in this Ipek version.",
            ),
            ToolCatalog.tool(
                "list_automations",
                "List compact recurring schedule state, next run, health, and effectiveState " +
                    "(ACTIVE, PAUSED_DEVICE, PAUSED_SCHEDULE, AUTO_PAUSED, OFF, COMPLETED) " +
                    "across known projects. Schedules run on this device for every " +
                    "registered project whether or not it is open in the app; " +
                    "devicePaused (Pause all) stops every automatic start while " +
                    "nextPlannedAt keeps advancing.",
                inputSchema = ToolCatalog.objectSchema(
                    required = emptyList(),
                    properties = mapOf(
                        "projectId" to ToolCatalog.scalarSchema("string", "Optional exact project ID."),
                        "controlState" to ToolCatalog.enumSchema("ACTIVE", "PAUSED", "OFF", "COMPLETED"),
                        "healthState" to ToolCatalog.enumSchema("HEALTHY", "ATTENTION"),
                        "cursor" to ToolCatalog.scalarSchema("string", "Opaque nextCursor from the prior response."),
                        "limit" to ToolCatalog.scalarSchema("integer", "Page size from 1 to 200; default 50."),
                    ),
                    description = null,
                ),
            ),
            ToolCatalog.tool(
                "get_workflow_automation",
                "Get one workflow's schedule definition and operational state.",
                inputSchema = ToolCatalog.projectWorkflowSchema(),
            ),
            ToolCatalog.tool(
                "preview_workflow_schedule",
                "Validate structured recurring/timer rules and preview the next five runs " +
                    "before enabling. Pass a definition for a new/change preview, or omit it " +
                    "to preview the workflow's existing schedule.",
                inputSchema = ToolCatalog.previewSchema(),
            ),
            ToolCatalog.tool(
                "upsert_workflow_schedule",
                "Create or update a recurring workflow schedule. Active changes require " +
                    "the exact preview acknowledgement.",
                inputSchema = ToolCatalog.upsertSchema(),
                readOnly = false,
            ),
            ToolCatalog.tool(
                "set_workflow_automation_state",
                "Turn Automation on or off, pause it, or resume it with optimistic " +
                    "revision safety. Turning on or resuming requires the exact " +
                    "acknowledgement returned by preview_workflow_schedule (confirmPreview, " +
                    "previewDigest, previewBasisAt, expectedWorkflowRevision). Like every " +
                    "Automation mutation it needs the schedule's project open in Ipek " +
                    "(project_session_unavailable otherwise); list_automations does not.",
                inputSchema = ToolCatalog.stateSchema(),
                readOnly = false,
            ),
            ToolCatalog.tool(
                "delete_workflow_schedule",
                "Delete a schedule configuration while preserving its run history.",
                inputSchema = ToolCatalog.deleteSchema(),
                readOnly = false,
                destructive = true,
            ),
            ToolCatalog.tool(
                "set_device_automation_pause",
                "Pause or resume all automatic starts on this device without changing " +
                    "individual schedules. While paused, list_automations reports " +
                    "devicePaused=true and effectiveState=PAUSED_DEVICE for every ACTIVE " +
                    "schedule, and each skipped occurrence is recorded as PAUSED/DEVICE_PAUSED.",
                inputSchema = ToolCatalog.strictSchema(
                    required = listOf("paused"),
                    properties = mapOf("paused" to "boolean"),
                ),
                readOnly = false,
            ),
            ToolCatalog.tool(
                "list_automation_occurrences",
                "List paged scheduled-run history for one schedule.",
                inputSchema = ToolCatalog.strictSchema(
                    required = listOf("projectId", "scheduleId"),
                    properties = mapOf(
                        "projectId" to "string",
                        "scheduleId" to "string",
                        "before" to "integer",
                        "limit" to "integer",
                    ),
                ),
            ),
            ToolCatalog.tool(
                "explain_automation_occurrence",
                "Explain why one planned run succeeded, failed, was missed, paused, " +
                    "blocked, skipped, or coalesced.",
                inputSchema = ToolCatalog.strictSchema(
                    required = listOf("projectId", "occurrenceId"),
                    properties = mapOf(
                        "projectId" to "string",
                        "occurrenceId" to "string",
                    ),
                ),
            ),
        )
        /**
         * Must be declared after toolDefinitions. Companion properties initialise in order, so
         * building the set earlier would read an uninitialised list.
         */
        val toolNames: LinkedHashSet<String> = toolDefinitions.mapTo(LinkedHashSet()) { it.name }
        /**
         * Exactly the codes that automationErrorCode gives for the three automation exception
         * types, the cases where a retry with a fresh revision or preview can succeed.
         */
        val AUTOMATION_RECOVERABLE_ERRORS = setOf(
            "conflict",
            "automation_preview_ack_required",
            "automation_blocked",
        )
    }
}

/**
 * Missing, JSON null, empty and whitespace-only values all count as absent and produce "<key> is
 * required.".
 */
private fun JsonObject.requiredString(key: String): String =
  optionalString(key) ?: throw AutomationToolException("invalid_arguments", "$key is required.")

/**
 * contentOrNull also returns the text of numbers and booleans, so 42 is read as "42". Values are
 * trimmed, and strings longer than 262144 characters after trimming are rejected.
 */
private fun JsonObject.optionalString(key: String): String? =
  this[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)?.also { value ->
    if (value.length > 262144) {
      throw AutomationToolException("invalid_arguments", "$key is too large.")
    }
  }

/**
 * Parses the primitive's content, so 5 and "5" both give 5. Values such as 5.5 or "abc" give null
 * and count as missing. An object or array value throws from jsonPrimitive.
 */
private fun JsonObject.optionalLong(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull

/**
 * A present but non-integer value gets the same message as a missing one.
 */
private fun JsonObject.requiredLong(key: String): Long =
  optionalLong(key) ?: throw AutomationToolException("invalid_arguments", "$key must be an integer.")

// Opaque paging cursor that encodes the list offset.
private fun automationCursor(offset: Int): String =
  Base64.getUrlEncoder().withoutPadding().encodeToString("automation:$offset".toByteArray(Charsets.UTF_8))

/**
 * Decoding errors, a non-numeric tail and negative offsets all fail with invalid_cursor.
 * removePrefix does not require the prefix, so a cursor that encodes just "7" also decodes to
 * offset 7.
 */
private fun String.automationCursorOffset(): Int = runCatching {
  Base64.getUrlDecoder().decode(this).toString(Charsets.UTF_8).removePrefix("automation:").toInt()
}.getOrNull()?.takeIf { it >= 0 } ?: throw AutomationToolException("invalid_cursor", "The Automation cursor is invalid or expired.")

private fun JsonObject.controlState(key: String, fallback: AutomationControlState?): AutomationControlState {
  // The fallback applies only when the key is absent or blank. With a null fallback, the missing
  // key becomes invalid_arguments.
  val value = optionalString(key) ?: return fallback ?: throw AutomationToolException("invalid_arguments", "$key is required.")
  // Matching is case-insensitive after trimming, so " paused " resolves to PAUSED, while an
  // unknown name such as "RUNNING" fails with invalid_state.
  return runCatching { AutomationControlState.valueOf(value.uppercase()) }
    .getOrElse { throw AutomationToolException("invalid_state", "Unknown Automation state '$value'.") }
}

private fun JsonObject.requiredDefinition(): WorkflowScheduleDefinition {
  val definitionJson = this["definition"] ?: throw AutomationToolException("invalid_arguments", "definition is required.")
  // The size limit is measured on the compact JSON text of the element, before any decoding work.
  if (definitionJson.toString().length > 262144) {
    throw AutomationToolException("invalid_schedule", "The schedule definition is too large.")
  }
  // Uses the shared Automation Json configuration. Any decode failure, whatever its cause, is
  // reported with a single fixed invalid_schedule message and without the parser's detail.
  return runCatching { AutomationJsonSerializers.json().decodeFromJsonElement<WorkflowScheduleDefinition>(definitionJson) }
    .getOrElse {
      throw AutomationToolException(
        "invalid_schedule",
        "The schedule definition does not match the supported structured rule schema.",
      )
    }
}

private fun JsonObject.acknowledgementOrNull(): SchedulePreviewAcknowledgement? {
  // Absent or non-boolean confirmPreview means no acknowledgement at all. Once it is present, even
  // as false, the digest, basis, schedule revision and workflow revision all become required.
  val confirmed = this["confirmPreview"]?.jsonPrimitive?.booleanOrNull ?: return null
  return SchedulePreviewAcknowledgement(
    confirmPreview = confirmed,
    previewDigest = requiredString("previewDigest"),
    previewBasisAt = requiredLong("previewBasisAt"),
    expectedScheduleRevision = requiredLong("expectedScheduleRevision"),
    expectedWorkflowRevision = requiredString("expectedWorkflowRevision"),
  )
}

/**
 * The when has no else branch, so the compiler requires these cases to cover every
 * AgentControlChannel value. A new channel would not compile until it is mapped.
 */
private fun IpekActorContext.actorType(): ActorType =
  when (surface) {
    AgentControlChannel.EXTERNAL_MCP -> ActorType.EXTERNAL_MCP
    AgentControlChannel.UI -> ActorType.USER
  }

/**
 * Builds the flat schedule fields that the get, upsert, state and delete responses start from.
 * Optional timestamps are written only when set.
 */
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
      // The definition is encoded to text and parsed back, which turns it into a JsonElement under
      // the Automation Json configuration.
      put("definition", AutomationJsonSerializers.json().parseToJsonElement(AutomationJsonSerializers.json().encodeToString(definition)))
    }
    enabledAt?.let { put("enabledAt", it) }
    pausedAt?.let { put("pausedAt", it) }
    completedAt?.let { put("completedAt", it) }
    deletedAt?.let { put("deletedAt", it) }
  }

/**
 * previewDigest, previewBasisAt, workflowRevision and expectedScheduleRevision are the values a
 * caller echoes back as the acknowledgement fields on upsert or state changes.
 */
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
    // Present only when the preview produced a policy. Upsert callers pass this exact string back
    // as unattendedFanOutPolicyJson.
    unattendedFanOutPolicyJson?.let { put("unattendedFanOutPolicyJson", it) }
  }

/**
 * The basic form is used for history pages. includeDetails adds the fields that
 * explain_automation_occurrence needs, and nulls are left out in both forms.
 */
private fun StoredAutomationOccurrence.occurrenceJson(includeDetails: Boolean = false): JsonObject =
  buildJsonObject {
    put("occurrenceId", id)
    put("scheduleId", scheduleId)
    put("workflowId", workflowId)
    put("workflowName", workflowName)
    put("plannedAt", plannedAt)
    put("status", status.name)
    reasonCode?.let { put("reasonCode", it) }
    put("late", late)
    put("catchUp", catchUp)
    delayMs?.let { put("delayMs", it) }
    runRequestId?.let { put("runRequestId", it) }
    runId?.let { put("runId", it) }
    runRelativePath?.let { put("runRelativePath", it) }
    absorbedIntoOccurrenceId?.let { put("absorbedIntoOccurrenceId", it) }
    if (includeDetails) {
      put("ruleIds", JsonArray(ruleIds.map(::JsonPrimitive)))
      previousPlannedAt?.let { put("previousPlannedAt", it) }
      previousSuccessfulPlannedAt?.let { put("previousSuccessfulPlannedAt", it) }
      workflowRevision?.let { put("workflowRevision", it) }
      runSpecHash?.let { put("runSpecHash", it) }
      safeDetail?.let { put("safeDetail", it) }
    }
  }

/**
 * Only five tools get their own text. All others, including the read-only get_workflow_automation
 * and set_device_automation_pause, take the else text. list_automations counts entries on this
 * page, for example "Listed 20 Automation schedules.".
 */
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
 * Checks run top to bottom and the first matching type wins. Any type not listed, including
 * AutomationToolException unless it is one of these types, becomes automation_tool_error.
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
 * Only the listed exception types expose their own message, falling back to a fixed text when it
 * is null. IllegalStateException shows only its class's simple name, and anything else gets a
 * fixed message.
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
