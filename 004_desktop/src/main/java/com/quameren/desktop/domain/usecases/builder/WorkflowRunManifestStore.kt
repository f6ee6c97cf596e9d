/*
 * Tracks the live state of one workflow run (run status, per-worker and per-control states, output
 * and debug-artifact manifests, route decisions) as a WorkflowRunManifest value that is replaced
 * by a copy on every change. Mutating methods either pass one of the private apply* transforms to
 * setRunStatus, updateWorker or updateControl, or build the copy themselves. Each does its copy
 * and persist() inside synchronized(lock). Output validation, artifact scanning and the route
 * decision file write happen before the lock is taken. Worker states are created on first update,
 * while control states must already exist for updateControl, and terminal run statuses attach
 * datastore receipt paths to finished workers.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.datastore.ReceiptLocator
import com.quameren.desktop.domain.models.builder.ControlRunState
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.RouteDecisionSummary
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus
import com.quameren.desktop.domain.models.builder.WorkerDebugArtifactManifest
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.desktop.domain.models.builder.WorkerRunState
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecord
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Owns the in-memory [WorkflowRunManifest] of a run and persists it under
 * `.ipek` after every update.
 */
internal class WorkflowRunManifestStore(
    private val runDir: File,
    private val json: Json,
    initialManifest: WorkflowRunManifest,
) {
    /**
     * Guards manifest: each method holds it around its read, copy and assign of manifest and the
     * persist that follows, so concurrent updates apply one after another and each disk write sees
     * a whole state.
     */
    private val lock = Any()
    /**
     * This class only replaces this value with copy(...), never changes it in place; manifest()
     * hands out the current snapshot.
     */
    private var manifest: WorkflowRunManifest = initialManifest
    /**
     * Used outside the lock to validate outputs and scan debug artifacts under runDir, so that
     * filesystem work does not hold up other updates.
     */
    private val artifactFactory = OutputManifestBuilder(runDir)

    fun manifest(): WorkflowRunManifest = synchronized(lock) { manifest }

    /**
     * Resolves to runDir/.ipek/run-manifest.json, the file persist() rewrites.
     */
    fun manifestFile(): File = File(stateDir(), "run-manifest.json")

    /**
     * Rewrites the manifest and run summary from the current in-memory state without changing it.
     */
    fun persistNow() {
        synchronized(lock) { persist() }
    }

    /**
     * Passes no completedAt or error, so setRunStatus's defaults keep whatever the manifest
     * already holds for both.
     */
    fun markRunning() = setRunStatus(WorkflowRunStatus.RUNNING)

    fun markSucceeded() = setRunStatus(
        WorkflowRunStatus.SUCCEEDED,
        completedAt = System.currentTimeMillis(),
    )

    fun markPartialSuccess() = setRunStatus(
        WorkflowRunStatus.PARTIAL_SUCCESS,
        completedAt = System.currentTimeMillis(),
    )

    /**
     * Overwrites any earlier run error with the given text.
     */
    fun markFailed(error: String) = setRunStatus(
        WorkflowRunStatus.FAILED,
        completedAt = System.currentTimeMillis(),
        error = error,
    )

    /**
     * With a null message the earlier run error is kept, as in markTimedOut and markHung below.
     */
    fun cancelRun(message: String? = null) = setRunStatus(
        WorkflowRunStatus.CANCELLED,
        completedAt = System.currentTimeMillis(),
        error = message ?: manifest.error,
    )

    fun markTimedOut(message: String?) = setRunStatus(
        WorkflowRunStatus.TIMED_OUT,
        completedAt = System.currentTimeMillis(),
        error = message ?: manifest.error,
    )

    fun markHung(message: String?) = setRunStatus(
        WorkflowRunStatus.HUNG,
        completedAt = System.currentTimeMillis(),
        error = message ?: manifest.error,
    )

    /**
     * An empty inputs map leaves the worker's recorded input availability as it was; see
     * applyRunningStatus.
     */
    fun setWorkerInputs(workerId: String, inputs: Map<String, InputAvailability> = emptyMap()) {
        updateWorker(workerId) { state, now -> applyRunningStatus(inputs, state, now) }
    }

    /**
     * Only the activity snapshot changes, yet updatedAt moves and the manifest is rewritten, so
     * each activity call is a disk write.
     */
    fun setWorkerActivity(workerId: String, activity: WorkerActivitySnapshot) {
        updateWorker(workerId) { state, now -> applyActivity(activity, state, now) }
    }

    fun recordWorkerRun(
        instance: WorkerInstance,
        schema: WorkerPluginSchema?,
        outputDir: File,
        error: String? = null,
        inputs: Map<String, InputAvailability> = emptyMap(),
        outputValidation: WorkerOutputValidationResult? = null,
        items: WorkerItemCounts? = null,
        debugArtifacts: WorkerDebugArtifactManifest? = null,
    ): WorkerOutputValidationResult {
        // A validation result supplied by the caller is used as is; otherwise the outputs in
        // outputDir are validated here, before the lock, and debug artifacts are handled the same
        // way.
        val validation = outputValidation ?: artifactFactory.buildOutputManifest(instance, schema, outputDir)
        val outputManifest = validation.outputManifest
        val artifactsManifest = debugArtifacts ?: artifactFactory.scanDebugArtifacts(instance.id, outputDir)
        // Blank issue text and blank error strings both become null, so finishWorkerRun only sees
        // real messages.
        val edgeError = validation.describeIssues().takeIf { it.isNotBlank() }
        val workerError = error?.takeIf { it.isNotBlank() }
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // finishWorkerRun picks the status: any validation issue gives FAILED, else a
            // non-blank error gives PARTIAL_SUCCESS, else SUCCEEDED. E.g. clean outputs plus error
            // "timeout" yields PARTIAL_SUCCESS with error "timeout", while issues plus that error
            // yield FAILED with the issue text stored instead.
            val updatedWorkerStates = upsertWorkerState(manifest.workerStates, instance.id) { state ->
                finishWorkerRun(validation, workerError, now, edgeError, inputs, items, state)
            }
            // filterNot then append leaves exactly one output manifest and one debug-artifact
            // manifest for this worker, replacing any from an earlier run.
            manifest = manifest.copy(
                updatedAt = now,
                workerStates = updatedWorkerStates,
                outputManifests = manifest.outputManifests.filterNot { it.workerId == instance.id } + outputManifest,
                debugArtifactManifests = manifest.debugArtifactManifests.filterNot { it.workerId == instance.id } + artifactsManifest,
            )
            // The per-worker files go to .ipek/workers/<sanitized id>/ before the main manifest is
            // persisted, under the same lock.
            writeOutputManifest(outputManifest)
            writeDebugArtifactManifest(artifactsManifest)
            persist()
        }
        // Returned so the caller can act on the same validation that set the worker status.
        return validation
    }

    /**
     * Rescans debug artifacts without touching the worker's status, replacing only its
     * debug-artifact entry and file.
     */
    fun recordDebugArtifacts(workerId: String, outputDir: File): WorkerDebugArtifactManifest {
        // This local shadows the field, which is why the field is reached through this.manifest
        // below.
        val manifest = artifactFactory.scanDebugArtifacts(workerId, outputDir)
        synchronized(lock) {
            val now = System.currentTimeMillis()
            this.manifest = this.manifest.copy(
                updatedAt = now,
                debugArtifactManifests = this.manifest.debugArtifactManifests.filterNot { it.workerId == workerId } + manifest,
            )
            writeDebugArtifactManifest(manifest)
            persist()
        }
        return manifest
    }

    /**
     * Replaces the item counts wholesale; counts are not merged.
     */
    fun setWorkerItemCounts(workerId: String, items: WorkerItemCounts) {
        updateWorker(workerId) { state, now -> applyItemCounts(items, state, now) }
    }

    /**
     * Sets FAILED and a completion time; startedAt gets the same time if the worker never started.
     */
    fun failWorker(workerId: String, error: String) {
        updateWorker(workerId) { state, now -> applyFailure(error, state, now) }
    }

    /**
     * Same shape as failWorker, but the existing error text is kept.
     */
    fun cancelWorker(workerId: String) {
        updateWorker(workerId) { state, now -> applyCancel(state, now) }
    }

    /**
     * Only PENDING or RUNNING workers change; finished ones keep their status and times.
     */
    fun cancelActiveWorkers(error: String?) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val updatedWorkerStates = manifest.workerStates.map { current ->
                if (!current.status.isActive()) return@map current
                // startedAt stays if set; otherwise a PENDING worker gets none, while a RUNNING
                // one without a start gets now. A null error keeps the previous error. No receipt
                // is attached here; a later terminal setRunStatus does that.
                current.copy(
                    status = WorkerRunStatus.CANCELLED,
                    startedAt = current.startedAt
                        ?: if (current.status == WorkerRunStatus.PENDING) null else now,
                    completedAt = now,
                    error = error ?: current.error,
                )
            }
            manifest = manifest.copy(
                updatedAt = now,
                workerStates = updatedWorkerStates,
            )
            persist()
        }
    }

    /**
     * Skip, reuse, block and not-selected keep the first completedAt on repeat calls and leave
     * startedAt alone.
     */
    fun skipWorker(workerId: String, reason: String?) {
        updateWorker(workerId) { state, now -> applySkip(reason, state, now) }
    }

    fun reuseWorker(workerId: String, reason: String?) {
        updateWorker(workerId) { state, now -> applyReuse(reason, state, now) }
    }

    /**
     * inputs replaces the recorded availability even when empty, unlike setWorkerInputs.
     */
    fun blockWorker(workerId: String, error: String, inputs: Map<String, InputAvailability> = emptyMap()) {
        updateWorker(workerId) { state, now -> applyBlock(error, inputs, state, now) }
    }

    /**
     * check throws IllegalStateException unless the worker is still PENDING or already
     * NOT_SELECTED.
     */
    fun markWorkerNotSelected(workerId: String, safeDetail: String) {
        updateWorker(workerId) { state, now -> applyNotSelected(safeDetail, workerId, state, now) }
    }

    /**
     * updateControl throws if the manifest has no state for this control id.
     */
    fun markControlEvaluating(controlId: String) {
        updateControl(controlId) { state, now -> applyEvaluating(state, now) }
    }

    /**
     * Writes the full decision record to its own file, then keeps only a summary pointing at it in
     * the manifest.
     */
    fun recordRouteDecision(record: RouteDecisionRecord): RouteDecisionSummary {
        // safeSegment keeps the route id usable as one directory; e.g. "route a/b" becomes
        // controls/route_a_b/decision.json.
        val path = "controls/${record.routeId.safeSegment()}/decision.json"
        val decisionFile = File(stateDir(), path)
        // This write happens before the lock is taken and before the control state is looked up.
        AtomicFileWriter.writeTextAtomically(decisionFile, json.encodeToString(RouteDecisionRecord.serializer(), record))
        // decisionRecordPath gets the .ipek/ prefix so it is relative to runDir, not to the state
        // directory.
        val summary = RouteDecisionSummary(
            routeId = record.routeId,
            selectedPathId = record.selectedPathId,
            routeRevision = record.routeRevision,
            evaluatorVersion = record.evaluatorVersion,
            sourceFingerprint = record.source.fingerprint,
            decisionRecordPath = ".ipek/$path",
            evaluatedAt = record.evaluatedAt,
        )
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // One summary per route is kept. The control becomes SUCCEEDED with times from
            // record.evaluatedAt, while updatedAt uses the wall clock.
            manifest = manifest.copy(
                updatedAt = now,
                controlStates = updateControlState(manifest.controlStates, record.routeId) { current ->
                    applyRouteDecision(record, current)
                },
                routeDecisions = manifest.routeDecisions.filterNot { it.routeId == record.routeId } + summary,
            )
            persist()
        }
        return summary
    }

    /**
     * Blocks a route and, if the workflow snapshot names one, its matching join, in a single
     * update.
     */
    fun blockRouteControl(controlId: String, reasonCode: String, safeDetail: String) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Finds the route's definition to learn its matching join id; join is null when no
            // Route has this id or it names no join.
            val control = manifest.workflowSnapshot.controls
                .filterIsInstance<WorkflowControl.Route>()
                .firstOrNull { it.id == controlId }
            val join = control?.matchingJoinId
            // Unlike updateControl this never throws: ids with no state just leave the list
            // unchanged. The controlId branch is tested first, so it wins over join. startedAt is
            // not touched for either.
            val updated = manifest.controlStates.map { current ->
                when (current.controlId) {
                    controlId -> current.copy(
                        status = ControlRunStatus.BLOCKED,
                        completedAt = now,
                        reasonCode = reasonCode,
                        safeDetail = safeDetail,
                    )
                    join -> current.copy(
                        status = ControlRunStatus.BLOCKED,
                        completedAt = now,
                        reasonCode = "ROUTE_BLOCKED",
                        safeDetail = "Matching Route could not select a path.",
                    )
                    else -> current
                }
            }
            manifest = manifest.copy(updatedAt = now, controlStates = updated)
            persist()
        }
    }

    /**
     * Records the path being waited on and clears completedAt; reasonCode and safeDetail stay as
     * they were.
     */
    fun markControlWaiting(controlId: String, pathId: String) {
        updateControl(controlId) { state, now -> applyWaiting(pathId, state, now) }
    }

    /**
     * check throws unless the control is PENDING or already NOT_SELECTED; the reason code is
     * always NOT_SELECTED.
     */
    fun markControlNotSelected(controlId: String, safeDetail: String) {
        updateControl(controlId) { state, now ->
            applyControlNotSelected(safeDetail, controlId, state, now)
        }
    }

    fun completeControl(
        controlId: String,
        status: ControlRunStatus,
        selectedPathId: String,
        pathStatus: RoutePathRunStatus,
        reasonCode: String?,
        safeDetail: String?,
    ) {
        // require throws IllegalArgumentException for any other status, such as EVALUATING or
        // WAITING, before anything changes.
        require(status == ControlRunStatus.SUCCEEDED || status == ControlRunStatus.BLOCKED || status == ControlRunStatus.CANCELLED)
        updateControl(controlId) { state, now ->
            applyControlCompletion(status, selectedPathId, pathStatus, reasonCode, safeDetail, state, now)
        }
    }

    /**
     * Sets BLOCKED without touching startedAt, selectedPathId or any matching join;
     * blockRouteControl covers the join.
     */
    fun blockControl(controlId: String, reasonCode: String, safeDetail: String) {
        updateControl(controlId) { state, now ->
            applyControlBlock(reasonCode, safeDetail, state, now)
        }
    }

    /**
     * Only PENDING, EVALUATING and WAITING controls become CANCELLED with reason RUN_CANCELLED; a
     * null error keeps each control's previous safeDetail.
     */
    fun cancelControls(error: String?) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val updated = manifest.controlStates.map { current ->
                if (!current.status.isActiveControl()) return@map current
                current.copy(
                    status = ControlRunStatus.CANCELLED,
                    completedAt = now,
                    reasonCode = "RUN_CANCELLED",
                    safeDetail = error ?: current.safeDetail,
                )
            }
            manifest = manifest.copy(updatedAt = now, controlStates = updated)
            persist()
        }
    }

    /**
     * The defaults read the manifest at call time, so omitted arguments keep the existing
     * completion time and error.
     */
    private fun setRunStatus(
        status: WorkflowRunStatus,
        completedAt: Long? = manifest.completedAt,
        error: String? = manifest.error,
    ) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val terminal = status == WorkflowRunStatus.SUCCEEDED ||
                status == WorkflowRunStatus.PARTIAL_SUCCESS ||
                status == WorkflowRunStatus.FAILED ||
                status == WorkflowRunStatus.CANCELLED ||
                status == WorkflowRunStatus.TIMED_OUT ||
                status == WorkflowRunStatus.HUNG ||
                status == WorkflowRunStatus.INTERRUPTED
            // On a terminal status each finished worker lacking a receipt path gets one if
            // ReceiptLocator finds a receipt; other states pass through unchanged.
            val updatedWorkerStates = if (terminal) {
                manifest.workerStates.map(::attachReceipt)
            } else {
                manifest.workerStates
            }
            manifest = manifest.copy(
                status = status,
                updatedAt = now,
                completedAt = completedAt,
                error = error,
                workerStates = updatedWorkerStates,
            )
            persist()
        }
    }

    /**
     * Creates the worker's state with defaults if missing, applies transform with one timestamp,
     * then tries to attach a receipt.
     */
    private fun updateWorker(workerId: String, transform: (WorkerRunState, Long) -> WorkerRunState) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val updated = upsertWorkerState(manifest.workerStates, workerId) { state ->
                attachReceipt(transform(state, now))
            }
            manifest = manifest.copy(updatedAt = now, workerStates = updated)
            persist()
        }
    }

    /**
     * The transform gets the same now value that becomes updatedAt.
     */
    private fun updateControl(controlId: String, transform: (ControlRunState, Long) -> ControlRunState) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            manifest = manifest.copy(
                updatedAt = now,
                controlStates = updateControlState(manifest.controlStates, controlId) { transform(it, now) },
            )
            persist()
        }
    }

    /**
     * Attaches the worker's datastore receipt path, if one exists, once the
     * worker is no longer active and has none recorded yet.
     */
    private fun attachReceipt(state: WorkerRunState): WorkerRunState =
        when {
            // An existing path is never replaced; a new one is stored relative to runDir with '/'
            // separators on every platform.
            state.datastoreReceiptPath != null -> state
            state.status.isActive() -> state
            else -> ReceiptLocator.locate(runDir, state.workerId)
                ?.let { state.copy(datastoreReceiptPath = it.relativeTo(runDir).invariantSeparatorsPath) }
                ?: state
        }

    /**
     * An unknown id gets a new default WorkerRunState appended, so worker updates never fail on a
     * missing state; if several entries share the id, each is transformed.
     */
    private fun upsertWorkerState(
        states: List<WorkerRunState>,
        workerId: String,
        transform: (WorkerRunState) -> WorkerRunState,
    ): List<WorkerRunState> {
        return if (states.any { it.workerId == workerId }) {
            states.map { current ->
                if (current.workerId == workerId) transform(current) else current
            }
        } else {
            states + transform(WorkerRunState(workerId = workerId))
        }
    }

    /**
     * Unlike upsertWorkerState, a missing control state raises IllegalStateException via error().
     */
    private fun updateControlState(
        states: List<ControlRunState>,
        controlId: String,
        transform: (ControlRunState) -> ControlRunState,
    ): List<ControlRunState> {
        val current = states.firstOrNull { it.controlId == controlId }
            ?: error("Run manifest has no control state for '$controlId'.")
        // Each entry with the id is replaced by the transform of the first match.
        return states.map { state ->
            if (state.controlId == controlId) transform(current) else state
        }
    }

    /** A worker whose outcome is still open; receipt attach never applies here. */
    private fun WorkerRunStatus.isActive(): Boolean =
        this == WorkerRunStatus.PENDING || this == WorkerRunStatus.RUNNING

    /** A control whose outcome is still open; mirrors [isActive] for worker states. */
    private fun ControlRunStatus.isActiveControl(): Boolean =
        this == ControlRunStatus.PENDING ||
            this == ControlRunStatus.EVALUATING ||
            this == ControlRunStatus.WAITING

    /**
     * Called only from recordWorkerRun while the lock is held, next to the manifest entry it
     * mirrors.
     */
    private fun writeOutputManifest(outputManifest: WorkerOutputManifest) {
        val file = File(workerDir(outputManifest.workerId), "outputs.json")
        AtomicFileWriter.writeTextAtomically(file, json.encodeToString(WorkerOutputManifest.serializer(), outputManifest))
    }

    /**
     * Called from recordWorkerRun and recordDebugArtifacts, both under the lock.
     */
    private fun writeDebugArtifactManifest(debugArtifactManifest: WorkerDebugArtifactManifest) {
        val file = File(workerDir(debugArtifactManifest.workerId), "debug-artifacts.json")
        AtomicFileWriter.writeTextAtomically(file, json.encodeToString(WorkerDebugArtifactManifest.serializer(), debugArtifactManifest))
    }

    /**
     * Every caller holds the lock, so the manifest written here and the run summary derived from
     * it come from the same state.
     */
    private fun persist() {
        val file = manifestFile()
        AtomicFileWriter.writeTextAtomically(file, json.encodeToString(WorkflowRunManifest.serializer(), manifest))
        // Directory size is measured only when the run status reports itself terminal; otherwise
        // the summary gets null bytes.
        val runBytes = manifest.status.takeIf { it.isTerminal() }?.let { runDir.computeDirectorySize() }
        runDir.saveRunSummary(json, manifest.toRunSummary(runBytes))
    }

    /**
     * .ipek under runDir holds the manifest, per-worker files and route decisions.
     */
    private fun stateDir(): File = File(runDir, ".ipek")

    /**
     * The id is sanitized into one path segment; e.g. "a/b c" becomes "a_b_c".
     */
    private fun workerDir(workerId: String): File {
        return File(File(stateDir(), "workers"), workerId.safeSegment())
    }

    /** Replaces every character outside `[a-zA-Z0-9._-]` so the id is usable as a directory name. */
    private fun String.safeSegment(): String = Regex("[^a-zA-Z0-9._-]").replace(this, "_")

    /**
     * Restarting clears completedAt and error but keeps the first startedAt; e.g. a retry at t=200
     * after a start at t=100 still reports 100. Empty inputs keep the previous availability.
     */
    private fun applyRunningStatus(
        inputs: Map<String, InputAvailability>,
        state: WorkerRunState,
        timestamp: Long,
    ): WorkerRunState = state.copy(
        status = WorkerRunStatus.RUNNING,
        startedAt = state.startedAt ?: timestamp,
        completedAt = null,
        error = null,
        inputAvailability = inputs.ifEmpty { state.inputAvailability },
    )

    /**
     * The timestamp exists only to fit updateWorker's transform shape; applyItemCounts below does
     * the same.
     */
    private fun applyActivity(
        activity: WorkerActivitySnapshot,
        state: WorkerRunState,
        @Suppress("UNUSED_PARAMETER") timestamp: Long,
    ): WorkerRunState = state.copy(activity = activity)

    private fun applyItemCounts(
        items: WorkerItemCounts,
        state: WorkerRunState,
        @Suppress("UNUSED_PARAMETER") timestamp: Long,
    ): WorkerRunState = state.copy(items = items)

    /**
     * Inputs and item counts stay as recorded.
     */
    private fun applyFailure(
        error: String,
        state: WorkerRunState,
        timestamp: Long,
    ): WorkerRunState = state.copy(
        status = WorkerRunStatus.FAILED,
        startedAt = state.startedAt ?: timestamp,
        completedAt = timestamp,
        error = error,
    )

    private fun applyCancel(
        state: WorkerRunState,
        timestamp: Long,
    ): WorkerRunState = state.copy(
        status = WorkerRunStatus.CANCELLED,
        startedAt = state.startedAt ?: timestamp,
        completedAt = timestamp,
    )

    /**
     * reason may be null, which clears any earlier error; applyReuse behaves the same.
     */
    private fun applySkip(
        reason: String?,
        state: WorkerRunState,
        timestamp: Long,
    ): WorkerRunState = state.copy(
        status = WorkerRunStatus.SKIPPED,
        completedAt = state.completedAt ?: timestamp,
        error = reason,
    )

    private fun applyReuse(
        reason: String?,
        state: WorkerRunState,
        timestamp: Long,
    ): WorkerRunState = state.copy(
        status = WorkerRunStatus.REUSED,
        completedAt = state.completedAt ?: timestamp,
        error = reason,
    )

    /**
     * inputs is stored even when empty, dropping earlier availability.
     */
    private fun applyBlock(
        error: String,
        inputs: Map<String, InputAvailability>,
        state: WorkerRunState,
        timestamp: Long,
    ): WorkerRunState = state.copy(
        status = WorkerRunStatus.BLOCKED,
        completedAt = state.completedAt ?: timestamp,
        error = error,
        inputAvailability = inputs,
    )

    /**
     * workerId is used only in the check message.
     */
    private fun applyNotSelected(
        safeDetail: String,
        workerId: String,
        state: WorkerRunState,
        timestamp: Long,
    ): WorkerRunState {
        check(state.status == WorkerRunStatus.PENDING || state.status == WorkerRunStatus.NOT_SELECTED) {
            "Cannot mark already-started worker '$workerId' not selected."
        }
        return state.copy(
            status = WorkerRunStatus.NOT_SELECTED,
            completedAt = state.completedAt ?: timestamp,
            error = safeDetail,
        )
    }

    /**
     * Item counts fall back to earlier ones when null, but inputAvailability is always replaced,
     * so recordWorkerRun's default empty map clears earlier inputs.
     */
    private fun finishWorkerRun(
        validation: WorkerOutputValidationResult,
        error: String?,
        timestamp: Long,
        edgeIssueText: String?,
        inputAvailability: Map<String, InputAvailability>,
        items: WorkerItemCounts?,
        state: WorkerRunState,
    ): WorkerRunState {
        val status = when {
            !validation.hasNoIssues -> WorkerRunStatus.FAILED
            error != null -> WorkerRunStatus.PARTIAL_SUCCESS
            else -> WorkerRunStatus.SUCCEEDED
        }
        val finalized = state.copy(
            status = status,
            startedAt = state.startedAt ?: timestamp,
            completedAt = timestamp,
            error = edgeIssueText ?: error,
            inputAvailability = inputAvailability,
            items = items ?: state.items,
        )
        // Needed here because recordWorkerRun does not go through updateWorker, which attaches
        // receipts for other worker updates.
        return attachReceipt(finalized)
    }

    /**
     * Resets a control for a fresh evaluation: completion time and reasons cleared, first
     * startedAt kept.
     */
    private fun applyEvaluating(
        state: ControlRunState,
        timestamp: Long,
    ): ControlRunState = state.copy(
        status = ControlRunStatus.EVALUATING,
        startedAt = state.startedAt ?: timestamp,
        completedAt = null,
        reasonCode = null,
        safeDetail = null,
    )

    /**
     * Times come from the decision record, not the clock; startedAt takes evaluatedAt only if
     * evaluation had not already set it.
     */
    private fun applyRouteDecision(
        record: RouteDecisionRecord,
        state: ControlRunState,
    ): ControlRunState = state.copy(
        status = ControlRunStatus.SUCCEEDED,
        selectedPathId = record.selectedPathId,
        selectedPathStatus = RoutePathRunStatus.SELECTED,
        startedAt = state.startedAt ?: record.evaluatedAt,
        completedAt = record.evaluatedAt,
        reasonCode = null,
        safeDetail = null,
    )

    private fun applyWaiting(
        pathId: String?,
        state: ControlRunState,
        timestamp: Long,
    ): ControlRunState = state.copy(
        status = ControlRunStatus.WAITING,
        selectedPathId = pathId,
        startedAt = state.startedAt ?: timestamp,
        completedAt = null,
    )

    /**
     * Every field is overwritten, so a null reasonCode or safeDetail clears the earlier value.
     */
    private fun applyControlCompletion(
        status: ControlRunStatus,
        selectedPathId: String?,
        pathStatus: RoutePathRunStatus?,
        reasonCode: String?,
        safeDetail: String?,
        state: ControlRunState,
        timestamp: Long,
    ): ControlRunState = state.copy(
        status = status,
        selectedPathId = selectedPathId,
        selectedPathStatus = pathStatus,
        startedAt = state.startedAt ?: timestamp,
        completedAt = timestamp,
        reasonCode = reasonCode,
        safeDetail = safeDetail,
    )

    /**
     * controlId is used only in the check message.
     */
    private fun applyControlNotSelected(
        safeDetail: String,
        controlId: String,
        state: ControlRunState,
        timestamp: Long,
    ): ControlRunState {
        check(state.status == ControlRunStatus.PENDING || state.status == ControlRunStatus.NOT_SELECTED) {
            "Cannot mark already-started control '$controlId' not selected."
        }
        return state.copy(
            status = ControlRunStatus.NOT_SELECTED,
            completedAt = state.completedAt ?: timestamp,
            reasonCode = "NOT_SELECTED",
            safeDetail = safeDetail,
        )
    }

    /**
     * startedAt is untouched, so a control blocked before evaluating keeps a null start.
     */
    private fun applyControlBlock(
        reasonCode: String,
        safeDetail: String,
        state: ControlRunState,
        timestamp: Long,
    ): ControlRunState = state.copy(
        status = ControlRunStatus.BLOCKED,
        completedAt = timestamp,
        reasonCode = reasonCode,
        safeDetail = safeDetail,
    )

    companion object
}
