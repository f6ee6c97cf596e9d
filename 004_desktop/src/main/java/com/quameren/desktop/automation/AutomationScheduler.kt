/*
 * Builds previews of a workflow's automation schedule that a user can acknowledge, refuses
 * activations whose acknowledged preview no longer matches current state, and mirrors saved or
 * deleted schedules into a registration held by the injected policy store. computeSnapshot
 * validates the normalized definition, collects blockers and warnings, and lists up to five
 * upcoming times; it then hashes everything into a preview digest. enableWithPreview recomputes
 * that snapshot at the acknowledged basis time and compares digests and revisions before handing
 * off to saveAutomation. saveAutomation and saveRecord write through an AutomationScheduleStore
 * opened for each call over the lease, then push the registration with upsertRecord and call
 * releaseLease in a finally block. Analytics fire only when a save applies immediately and either
 * creates a schedule or moves it into ACTIVE.
 */
package com.quameren.desktop.automation

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.Digests
import com.quameren.desktop.automation.model.IntervalScheduleRule
import com.quameren.desktop.automation.model.MonthlyScheduleRule
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.WeeklyScheduleRule
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationScheduleMutation
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.DeleteAutomationScheduleCommand
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.automation.persistence.SyncState
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.automation.schedule.DstOverlapPolicy
import com.quameren.desktop.automation.schedule.RecurrenceCalculator
import com.quameren.desktop.automation.schedule.ScheduleRuleValidator
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.RunPreparer
import com.quameren.desktop.domain.usecases.builder.RunStartDescriptions
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutPolicyCodec
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Policy layer over [AutomationScheduleStore]: schedule previews, acknowledgement
 * checks, fan-out policy capture and registry synchronization.
 */
public class AutomationScheduler(
    private val store: AutomationPolicy,
    private val itemizer: WorkerTypeRegistry? = null,
    private val calculator: RecurrenceCalculator = RecurrenceCalculator(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val releaseLease: () -> Unit = {},
    private val analytics: AnalyticsTracker = NoopAnalytics,
) {

    // Produces the preview a caller must acknowledge before enabling; nowMillis is both the basis
    // for occurrence calculation and part of the digest, so enableWithPreview can recreate the
    // exact digest by passing the acknowledged basis time back in.
    public fun computeSnapshot(
        lease: ProjectDatabaseLease,
        workflowId: String,
        definition: WorkflowScheduleDefinition,
        state: AutomationControlState,
        nowMillis: Long = clock(),
    ): AutomationSchedulePreview {
        // Each public method opens its own store over the lease and shares the injected clock, so
        // no database state is kept on this object between calls.
        val db = AutomationScheduleStore(lease, clockMillis = clock)
        // Validation, occurrence calculation and both digests all use the normalized form, so two
        // definitions that normalize alike preview identically.
        val normalized = Digests.normalize(definition)
        // The third argument is true only for a target state of ACTIVE, letting the validator
        // apply rules that matter only when the schedule would actually fire.
        val validation = ScheduleRuleValidator().validate(
            normalized,
            Instant.ofEpochMilli(nowMillis),
            state == AutomationControlState.ACTIVE,
        )

        val workflow = db.findWorkflow(workflowId)
        // A missing workflow yields a null policy, which in turn suppresses the fan-out
        // acknowledgement and the encoded policy JSON below.
        val policy = workflow?.let(FanOutPolicyCodec::buildFanOutPolicy)
        val workflowRevision = db.findWorkflowRevision(workflowId).orEmpty()
        // Blockers stop activation; distinct drops repeated messages while keeping first-seen
        // order, so the digest is not skewed by duplicates.
        val hardBlockers = buildList {
            addAll(validation.errors.map { it.message })
            if (workflow == null) {
                add("The workflow no longer exists.")
            }
            if (workflow != null) {
                RunStartDescriptions.describeReplayStart(workflow)?.let { add(it) }
            }
            // Run preparation only happens when a worker type registry was injected; without one,
            // only schedule validation and replay-start messages can block.
            if (workflow != null && itemizer != null) {
                val prepared = RunPreparer(itemizer, clock).prepare(
                    workflow = workflow,
                    projectRoot = lease.projectRoot,
                    pinnedArtifacts = lease.workflowRepository.findPinnedArtifacts(workflow.id),
                )
                addAll(prepared.inspection.validation.errors.map { it.message })
            }
        }.distinct()
        // Warnings do not block, but any warning adds the WARNINGS acknowledgement below and also
        // feeds the digest.
        val warnings = buildList {
            addAll(validation.warnings.map { it.message })
            if (workflow != null && itemizer != null) {
                val prepared = RunPreparer(itemizer, clock).prepare(
                    workflow = workflow,
                    projectRoot = lease.projectRoot,
                    pinnedArtifacts = lease.workflowRepository.findPinnedArtifacts(workflow.id),
                )
                addAll(prepared.inspection.validation.warnings.map { it.message })
            }
        }.distinct()
        // An invalid definition produces no upcoming times rather than guessing; otherwise at most
        // five occurrences after the basis time are listed.
        val occurrences = if (validation.isValid) {
            calculator.nextOccurrences(
                definition = normalized,
                after = Instant.ofEpochMilli(nowMillis),
                count = 5,
            )
        } else {
            emptyList()
        }
        // An unparseable zone id becomes null instead of throwing, so each preview falls back to
        // the Instant's ISO-8601 UTC text.
        val zone = runCatching { ZoneId.of(normalized.timezoneId) }.getOrNull()
        // adjustedForDst is true for any occurrence the calculator resolved with a policy other
        // than EXACT, i.e. one shifted by a DST gap or overlap.
        val previews = occurrences.map { occurrence ->
            ScheduleOccurrencePreview(
                plannedAt = occurrence.plannedAt.toEpochMilli(),
                localized = zone
                    ?.let { occurrence.plannedAt.atZone(it).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss z")) }
                    ?: occurrence.plannedAt.toString(),
                ruleIds = occurrence.ruleIds,
                adjustedForDst = occurrence.resolution != DstOverlapPolicy.EXACT,
            )
        }
        val saved = db.findScheduleByWorkflow(workflowId)
        // With no saved schedule the expected revision is 0, which a first-time save request must
        // then also carry to pass the check in enableWithPreview.
        val expectedRevision = saved?.revision ?: 0L
        val definitionDigest = Digests.rulesDigest(normalized)
        // Blockers and warnings are sorted inside fingerprint, so their order does not change the
        // digest, but any change to the workflow revision, schedule revision, state or definition
        // does.
        val previewDigest = fingerprint(
            projectId = lease.projectId,
            workflowId = workflowId,
            workflowRevision = workflowRevision,
            expectedRevision = expectedRevision,
            state = state,
            definition = normalized,
            basisAt = nowMillis,
            blockers = hardBlockers,
            warnings = warnings,
        )
        // Every ACTIVE target needs CURRENT_WORKFLOW; WARNINGS and LARGE_FAN_OUT_POLICY are added
        // only when warnings exist or the fan-out policy has workers.
        val required = buildList {
            if (state == AutomationControlState.ACTIVE) {
                add("CURRENT_WORKFLOW")
            }
            if (warnings.isNotEmpty()) {
                add("WARNINGS")
            }
            if (policy?.workers?.isNotEmpty() == true) {
                add("LARGE_FAN_OUT_POLICY")
            }
        }
        // Expiry is basis plus 300_000 ms (five minutes), the same window enableWithPreview
        // enforces on the acknowledgement.
        return AutomationSchedulePreview(
            normalizedDefinition = normalized,
            projectId = lease.projectId,
            workflowId = workflowId,
            workflowRevision = workflowRevision,
            expectedScheduleRevision = expectedRevision,
            rulesDigest = definitionDigest,
            previewDigest = previewDigest,
            previewBasisAt = nowMillis,
            previewExpiresAt = nowMillis + 300_000L,
            nextOccurrences = previews,
            hardBlockers = hardBlockers,
            warnings = warnings,
            requiredAcknowledgements = required,
            unattendedFanOutPolicyJson = policy?.takeIf { it.workers.isNotEmpty() }?.let(FanOutPolicyCodec::encodePolicy),
        )
    }

    /**
     * @param preview required for a transition into `ACTIVE` or a change
     *   affecting future occurrences while active.
     */
    public suspend fun enableWithPreview(
        lease: ProjectDatabaseLease,
        projectName: String,
        request: UpsertAutomationScheduleCommand,
        preview: SchedulePreviewAcknowledgement?,
    ): AutomationScheduleMutation {
        val db = AutomationScheduleStore(lease, clockMillis = clock)
        val existing = db.findScheduleByWorkflow(request.workflowId)
        val workflow = db.findWorkflow(request.workflowId)
        val policyJson = workflow
            ?.let(FanOutPolicyCodec::buildFanOutPolicy)
            ?.takeIf { it.workers.isNotEmpty() }
            ?.let(FanOutPolicyCodec::encodePolicy)
        // Any difference in rules digest, catch-up flag or overlap policy counts as a
        // schedule-affecting change; with no existing row the null-safe reads compare null against
        // the request's values.
        val definitionAffectsSchedule = existing?.rulesDigest != Digests.rulesDigest(request.definition) ||
            existing?.definition?.catchUpEnabled != request.definition.catchUpEnabled ||
            existing?.definition?.overlapPolicy != request.definition.overlapPolicy
        val fanOutAffectsAutomation = existing?.unattendedFanOutPolicyJson != policyJson
        // Preflight is needed only when the target is ACTIVE and the schedule is not already
        // active, or is active but its timing or fan-out policy changed; pausing, turning off or
        // cosmetic edits save directly.
        val requiresPreflight = request.targetState == AutomationControlState.ACTIVE &&
            (existing?.controlState != AutomationControlState.ACTIVE || definitionAffectsSchedule || fanOutAffectsAutomation)
        if (requiresPreflight) {
            val acknowledgement = preview ?: throw AutomationConfigException(
                "Preview and acknowledge the next scheduled runs before enabling Automation.",
            )
            if (!acknowledgement.confirmPreview) {
                throw AutomationConfigException("The schedule preview was not acknowledged.")
            }
            val now = clock()
            // The basis may sit up to 5 s ahead of the clock and up to 300 s behind it; with basis
            // 1_000_000, now 1_300_000 passes and 1_300_001 is rejected.
            if (acknowledgement.previewBasisAt > now + 5_000L || now > acknowledgement.previewBasisAt + 300_000L) {
                throw AutomationConfigException("The schedule preview expired. Preview it again.")
            }
            // Recomputing at the acknowledged basis time means the digest matches only if nothing
            // the user saw has changed since.
            val current = computeSnapshot(
                lease = lease,
                workflowId = request.workflowId,
                definition = request.definition,
                state = request.targetState,
                nowMillis = acknowledgement.previewBasisAt,
            )
            // Blockers are rechecked even when digests might match, so a blocked preview can never
            // be used to activate.
            if (current.hardBlockers.isNotEmpty()) {
                throw AutomationStateException(current.hardBlockers.joinToString("; "))
            }
            // The digest, both revisions in the acknowledgement and the request's own expected
            // revision must all equal the freshly computed values, catching concurrent edits to
            // workflow or schedule.
            if (acknowledgement.previewDigest != current.previewDigest ||
                acknowledgement.expectedScheduleRevision != current.expectedScheduleRevision ||
                acknowledgement.expectedWorkflowRevision != current.workflowRevision ||
                request.expectedRevision != current.expectedScheduleRevision
            ) {
                throw AutomationConfigException(
                    "The workflow or schedule changed after preview. Review the refreshed times.",
                )
            }
            // The request must carry the same encoded per-item policy as the preview; both are
            // null when the policy has no workers.
            if (request.unattendedFanOutPolicyJson != current.unattendedFanOutPolicyJson) {
                throw AutomationConfigException(
                    "The per-item limits changed after preview. Review and acknowledge the refreshed Automation preview.",
                )
            }
        }
        return saveAutomation(lease, projectName, request)
    }

    // Saves without any preview check; enableWithPreview calls it after its checks pass, and it
    // can also be called directly.
    public suspend fun saveAutomation(
        lease: ProjectDatabaseLease,
        projectName: String,
        request: UpsertAutomationScheduleCommand,
    ): AutomationScheduleMutation {
        val db = AutomationScheduleStore(lease, clockMillis = clock)
        // The prior row is read before saving so trackEnableChange can compare states; lookup is
        // by schedule id when given, otherwise by workflow.
        val before = request.scheduleId?.let { db.findScheduleById(it) } ?: db.findScheduleByWorkflow(request.workflowId)
        val mutation = db.saveSchedule(request)
        val schedule = mutation.schedule
        // Analytics are emitted only for mutations the store applied immediately.
        if (mutation.appliedNow) {
            trackEnableChange(before, schedule, request.actorType)
        }
        // When nothing was applied and no registry operation is pending, there is nothing to
        // mirror, so the mutation is returned as is.
        if (!mutation.appliedNow && schedule.pendingRegistryOperationId == null) {
            return mutation
        }
        // releaseLease runs in finally, so it happens even if pushing the registration throws, and
        // the exception still propagates.
        try {
            upsertRecord(lease, projectName, schedule, request.operationId)
        } finally {
            releaseLease()
        }
        // Re-reads the row by id so the returned schedule reflects anything persisted during the
        // registration step; requireNotNull throws if the row is gone.
        return mutation.copy(schedule = requireNotNull(db.findScheduleById(schedule.id)))
    }

    // Deletion counterpart of saveAutomation: same skip rule, registration push, lease release and
    // re-read, but without analytics.
    public suspend fun saveRecord(
        lease: ProjectDatabaseLease,
        command: DeleteAutomationScheduleCommand,
    ): AutomationScheduleMutation {
        val db = AutomationScheduleStore(lease, clockMillis = clock)
        val mutation = db.deleteSchedule(command)
        val schedule = mutation.schedule
        if (!mutation.appliedNow && schedule.pendingRegistryOperationId == null) {
            return mutation
        }
        try {
            upsertRecord(lease, projectName = "", schedule = schedule, operationId = command.operationId)
        } finally {
            releaseLease()
        }
        return mutation.copy(schedule = requireNotNull(db.findScheduleById(schedule.id)))
    }

    public suspend fun upsertRecord(
        lease: ProjectDatabaseLease,
        projectName: String,
        schedule: StoredAutomationSchedule,
        operationId: String? = null,
        recoverySnapshot: DeviceAutomationRegistration? = null,
    ) {
        // The operation id comes from the pending registry operation first, then the caller's id,
        // then a recovery key derived from project, schedule id, revision and rules digest, so
        // repeated attempts for one revision reuse the same id.
        val operation = schedule.pendingRegistryOperationId
            ?: operationId
            ?: recoveryKey(lease.projectId, schedule)
        // A deleted schedule only has its registration removed; no workflow lookup or next-time
        // calculation is done.
        if (schedule.deletedAt != null) {
            store.removeRegistration(
                projectStore = lease,
                projectId = lease.projectId,
                scheduleId = schedule.id,
                scheduleRevision = schedule.revision,
                rulesDigest = schedule.rulesDigest,
                operationId = operation,
            )
            return
        }
        val db = AutomationScheduleStore(lease, clockMillis = clock)
        val workflow = db.findWorkflow(schedule.workflowId)
        val workflowLabel = workflow?.name ?: schedule.workflowName
        val definition = schedule.definition
        // The recovery snapshot is trusted only when revision, rules digest, definition and
        // control state all match the stored schedule; then its next time, health state and reason
        // code are reused.
        val sameAsSnapshot = recoverySnapshot != null &&
            recoverySnapshot.scheduleRevision == schedule.revision &&
            recoverySnapshot.rulesDigest == schedule.rulesDigest &&
            recoverySnapshot.definition == schedule.definition &&
            recoverySnapshot.controlState == schedule.controlState
        // Only ACTIVE or PAUSED schedules get a next time, computed from the schedule's last
        // update rather than the current clock; other states register null.
        val nextPlannedAt = when {
            sameAsSnapshot -> recoverySnapshot?.nextPlannedAt
            schedule.controlState != AutomationControlState.ACTIVE &&
                schedule.controlState != AutomationControlState.PAUSED -> null
            else -> calculator.nextOccurrences(
                definition = definition,
                after = Instant.ofEpochMilli(schedule.updatedAt),
                count = 1,
            ).firstOrNull()?.plannedAt?.toEpochMilli()
        }
        val notificationPolicyJson = AutomationJsonSerializers.json().encodeToString(
            ScheduleNotificationPolicy.serializer(),
            definition.notificationPolicy,
        )
        // Without a matching snapshot, health is derived from control state alone: ACTIVE starts
        // as NEVER_RUN, PAUSED and COMPLETED map to themselves, and anything else becomes OFF.
        val healthState = if (sameAsSnapshot) {
            recoverySnapshot?.healthState ?: "NEVER_RUN"
        } else {
            when (schedule.controlState) {
                AutomationControlState.ACTIVE -> "NEVER_RUN"
                AutomationControlState.PAUSED -> "PAUSED"
                AutomationControlState.COMPLETED -> "COMPLETED"
                else -> "OFF"
            }
        }
        // Project, workflow and schedule names are cut to 120 characters, and the project location
        // is the canonical path of the lease's root.
        store.saveRegistration(
            projectStore = lease,
            registration = AutomationRegistrationProjection(
                operationId = operation,
                projectId = lease.projectId,
                scheduleId = schedule.id,
                workflowId = schedule.workflowId,
                projectName = projectName.take(120),
                workflowName = workflowLabel.take(120),
                scheduleName = schedule.name.take(120),
                projectLocation = lease.projectRoot.canonicalPath,
                scheduleRevision = schedule.revision,
                rulesDigest = schedule.rulesDigest,
                timezoneId = definition.timezoneId,
                rulesJson = Digests.rulesJson(definition),
                catchUpEnabled = definition.catchUpEnabled,
                catchUpMaxAgeSeconds = definition.catchUpMaxAgeSeconds,
                overlapPolicy = definition.overlapPolicy.name,
                notificationPolicyJson = notificationPolicyJson,
                controlState = schedule.controlState.name,
                healthState = healthState,
                healthReasonCode = if (sameAsSnapshot) recoverySnapshot?.healthReasonCode else null,
                nextPlannedAt = nextPlannedAt,
            ),
        )
    }

    // Removes a workflow's automation if it is still live, or re-pushes the registration removal
    // for an already deleted schedule whose registry sync did not finish; with no schedule at all
    // it does nothing.
    public suspend fun deleteAutomation(
        lease: ProjectDatabaseLease,
        workflowId: String,
        actorType: ActorType,
        actorClient: String?,
    ) {
        val db = AutomationScheduleStore(lease, clockMillis = clock)
        val schedule = db.findLatestScheduleByWorkflow(workflowId) ?: return
        if (schedule.deletedAt == null) {
            // The operation id is the recovery key plus "-delete", so retrying a delete at the
            // same revision produces the same id.
            saveRecord(
                lease = lease,
                command = DeleteAutomationScheduleCommand(
                    scheduleId = schedule.id,
                    expectedRevision = schedule.revision,
                    operationId = "${recoveryKey(lease.projectId, schedule)}-delete",
                    actorType = actorType,
                    actorClient = actorClient,
                ),
            )
        } else if (schedule.registrySyncState != SyncState.SYNCED || schedule.pendingRegistryOperationId != null) {
            // Already deleted but unsynced or still pending: upsertRecord takes its deletion
            // branch, and the lease is released as in the save paths.
            try {
                upsertRecord(lease, projectName = "", schedule = schedule)
            } finally {
                releaseLease()
            }
        }
    }

    // Emits creation and enable events; a move from PAUSED to ACTIVE gives created false and
    // enabled true, so only AUTOMATION_ENABLED fires, with previous state "paused".
    private fun trackEnableChange(
        before: StoredAutomationSchedule?,
        after: StoredAutomationSchedule,
        actorType: ActorType,
    ) {
        // A missing prior row or one marked deleted both count as creation.
        val created = before == null || before.deletedAt != null
        // Enabled means the new state is ACTIVE and the schedule is new or was not ACTIVE before;
        // editing an already active schedule tracks nothing.
        val enabled = after.controlState == AutomationControlState.ACTIVE &&
            (created || before?.controlState != AutomationControlState.ACTIVE)
        if (!created && !enabled) {
            return
        }
        val source = when (actorType) {
            ActorType.USER -> "ui"
            ActorType.EXTERNAL_MCP, ActorType.IPEK_AI -> "mcp"
            ActorType.SYSTEM -> "system"
        }
        val rules = after.definition.rules.rules
        // Rule kinds are deduplicated and sorted, so two daily rules plus one weekly rule report
        // ["daily", "weekly"] while RULE_COUNT still reports 3.
        val ruleTypes = rules.map { rule ->
            when (rule) {
                is OnceScheduleRule -> "once"
                is IntervalScheduleRule -> "interval_${rule.unit.name.lowercase()}"
                is DailyScheduleRule -> "daily"
                is WeeklyScheduleRule -> "weekly"
                is MonthlyScheduleRule -> "monthly"
            }
        }.distinct().sorted()
        val properties = mapOf(
            AnalyticsKey.SOURCE.key to source,
            AnalyticsKey.TARGET_STATE.key to after.controlState.name.lowercase(),
            AnalyticsKey.RULE_TYPES.key to ruleTypes,
            AnalyticsKey.RULE_COUNT.key to rules.size,
            AnalyticsKey.CATCH_UP.key to after.definition.catchUpEnabled,
            AnalyticsKey.OVERLAP_POLICY.key to after.definition.overlapPolicy.name.lowercase(),
        )
        // Analytics failures are swallowed by runCatching, so a tracker error never fails a save
        // that has already been applied.
        runCatching {
            if (created) {
                // A missing or deleted prior row counts as creation.
                analytics.track(
                    AnalyticsEvent.AUTOMATION_CREATED,
                    properties,
                )
            }
            if (enabled) {
                analytics.track(
                    AnalyticsEvent.AUTOMATION_ENABLED,
                    properties + (AnalyticsKey.PREVIOUS_STATE.key to if (created) "new" else before?.controlState?.name?.lowercase()),
                )
            }
        }
    }

    private fun recoveryKey(projectId: String, schedule: StoredAutomationSchedule): String {
        // Fields are joined with the unit-separator control character, so adjacent values cannot
        // run together into the same hash input.
        return "recovery-" + Digests.hash("$projectId\u001f${schedule.id}\u001f${schedule.revision}\u001f${schedule.rulesDigest}")
    }

    // Builds the preview digest: list entries are joined with the record separator and fields with
    // the unit separator, and the definition enters via its schedule digest rather than its rules
    // digest.
    private fun fingerprint(
        projectId: String,
        workflowId: String,
        workflowRevision: String,
        expectedRevision: Long,
        state: AutomationControlState,
        definition: WorkflowScheduleDefinition,
        basisAt: Long,
        blockers: List<String>,
        warnings: List<String>,
    ): String {
        return Digests.hash(
            listOf(
                projectId,
                workflowId,
                workflowRevision,
                expectedRevision.toString(),
                state.name,
                Digests.scheduleDigest(definition),
                basisAt.toString(),
                blockers.sorted().joinToString("\u001e"),
                warnings.sorted().joinToString("\u001e"),
            ).joinToString("\u001f"),
        )
    }

    public companion object
}
