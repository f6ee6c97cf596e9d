/*
 * Rebuilds the local Dashboard projection from the run manifests under the workspace's workflows
 * directory and from the device's automation registrations for this workspace. Both inputs are
 * reduced to SHA-256 fingerprints and compared with the cursors stored in ProjectDbStore. Only
 * when a fingerprint differs are manifests parsed, deduplicated per workflow and run, turned into
 * run and worker projections, and joined to automations by scheduleId. The result is then written
 * through replaceProjection together with the new cursors. checkRunAvailable reconciles first so
 * its store query sees current data, and all work runs on Dispatchers.IO.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.IntervalScheduleRule
import com.quameren.desktop.automation.model.MonthlyScheduleRule
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.model.WeeklyScheduleRule
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.datastore.DashboardAutomationProjection
import com.quameren.desktop.datastore.DashboardProjectionReplacement
import com.quameren.desktop.datastore.DashboardRunProjection
import com.quameren.desktop.datastore.DashboardRunWorkerProjection
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.max

/**
 * Builds the local Dashboard snapshot from JSON source truth.
 */
class DashboardRunLoader(
    private val workspaceName: String,
    private val rootDir: File,
    private val snapshotWriter: ProjectDbStore,
    private val automationsProvider: () -> List<DeviceAutomationRegistration>,
    private val manifestReader: WorkflowRunStore = WorkflowRunStore(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Wraps the store in a provider lambda, so registrations are listed again on every
    // loadSnapshot call rather than once at construction.
    constructor(
        workspaceName: String,
        rootDir: File,
        snapshotWriter: ProjectDbStore,
        automationStore: AutomationStore,
    ) : this(workspaceName, rootDir, snapshotWriter, { automationStore.listRegistrations() })

    // On the unchanged path the counts are raw manifest sources and filtered automations. On the
    // changed path the run count is the number of deduplicated, parsed manifests, so the two can
    // differ for the same files.
    suspend fun loadSnapshot(): ProjectionReconcileResult = withContext(Dispatchers.IO) {
        val manifestSources = scanRunDirectories()
        val manifestFingerprint = fingerprintSources(manifestSources)
        // Sorting by scheduleId keeps the automation fingerprint independent of the order the
        // provider returns registrations in.
        val automations = automationsProvider()
            .filter { it.projectId == workspaceName }
            .sortedWith(compareBy<DeviceAutomationRegistration> { it.scheduleId })
        val automationFingerprint = fingerprintAutomations(automations)
        val cursors = snapshotWriter.readProjectionCursors(rootDir)
        val runChanged = cursors.runs != manifestFingerprint
        val scheduleChanged = cursors.automations != automationFingerprint
        // The fingerprints cover only manifest path, size and modification time, so this skip
        // avoids parsing every manifest when none of those changed.
        if (!runChanged && !scheduleChanged) {
            return@withContext ProjectionReconcileResult(
                false,
                manifestSources.size,
                automations.size,
            )
        }

        // Manifests that fail to read are dropped here but remain in the fingerprint already
        // computed from their metadata.
        val parsed = manifestSources.mapNotNull { source ->
            manifestReader.readManifest(source.runDir)
                .getOrNull()
                ?.let { candidate -> ManifestCandidate(source, candidate) }
        }

        // Per run identity, the first candidate ranked highest by the comparator wins.
        val bestByIdentity = parsed
            .groupBy { RunIdentity(it.manifest.workflowId, it.manifest.runId) }
            .mapValues { (_, candidates) -> candidates.maxWithOrNull(manifestCandidateComparator)!! }

        // Runs are ordered newest createdAt first.
        val runManifests = bestByIdentity.values
            .sortedWith(compareByDescending<ManifestCandidate> { it.manifest.createdAt })
            .map { it.manifest }
        val runProjections = runManifests.map(::toRunEntry)
        val workerProjections = runManifests.flatMap(::workerRecords)
        // For each schedule, the run with the greatest endedAt is picked, with updatedAt standing
        // in for unfinished runs. A run ended at 100 loses to a running one updated at 150, so
        // lastStatus comes from the running one.
        val latestSchedule = runProjections
            .filter { it.scheduleId != null }
            .groupBy { it.scheduleId!! }
            .mapValues { (_, values) -> values.maxBy { it.endedAt ?: it.updatedAt } }
        // Each automation gets a projection even with no matching run, and then lastFireAt and
        // lastStatus are null.
        val automationProjections = automations.map { automation ->
            val latest = latestSchedule[automation.scheduleId]
            DashboardAutomationProjection(
                scheduleId = automation.scheduleId,
                workflowId = automation.workflowId,
                workflowName = automation.workflowName,
                scheduleName = automation.scheduleName,
                enabled = automation.controlState == AutomationControlState.ACTIVE,
                nextFireAt = automation.nextPlannedAt,
                lastFireAt = latest?.startedAt,
                lastStatus = latest?.status,
                ruleSummary = describeSchedule(automation),
                updatedAt = max(automation.synchronizedAt, automation.refreshedAt),
            )
        }

        // Automations are replaced whenever runs change too, because their last fire time and
        // status are derived from the run projections.
        val result = snapshotWriter.replaceProjection(
            rootDir,
            DashboardProjectionReplacement(
                runCursor = manifestFingerprint,
                automationCursor = automationFingerprint,
                reconciledAt = clock(),
                replaceRuns = runChanged,
                replaceAutomations = runChanged || scheduleChanged,
                runs = runProjections,
                workers = workerProjections,
                automations = automationProjections,
            ),
        )
        ProjectionReconcileResult(result.changed, runProjections.size, automationProjections.size)
    }

    // Reconciles the projection before asking the store, so a run written since the last load is
    // counted.
    suspend fun checkRunAvailable(workflowId: String?): Boolean = withContext(Dispatchers.IO) {
        loadSnapshot()
        snapshotWriter.checkRunAvailable(rootDir, workflowId)
    }

    // Accepts only workflows/<workflow>/run_* directories that are not symlinks and whose
    // canonical parents lead back to the canonical workflows root. Results are sorted by relative
    // path so the fingerprint does not depend on directory listing order. A missing or symlinked
    // root yields an empty list.
    private fun scanRunDirectories(): List<ManifestSource> {
        val workflowsRoot = File(rootDir, "workflows")
        if (!workflowsRoot.isDirectory || Files.isSymbolicLink(workflowsRoot.toPath())) return emptyList()
        val canonicalWorkflowsRoot = runCatching { workflowsRoot.canonicalFile }.getOrNull() ?: return emptyList()
        return workflowsRoot.listChildFiles()
            .filter { workflowDir -> workflowDir.isUnderDirectory(canonicalWorkflowsRoot) }
            .flatMap { workflowDir -> workflowDir.listChildFiles() }
            .filter { runDir -> runDir.isRunDirectory(canonicalWorkflowsRoot) }
            .mapNotNull { runDir ->
                runDir.toManifestSource()
            }
            .sortedWith(compareBy<ManifestSource> { it.relativePath })
            .toList()
    }

    // Checks that the directory sits exactly one level below the root.
    private fun File.isUnderDirectory(root: File): Boolean = isDescendantOf(root, 1)

    // Requires both the run_ prefix and exactly two levels below the root.
    private fun File.isRunDirectory(root: File): Boolean = name.startsWith("run_") &&
        isDescendantOf(root, 2)

    // Resolves the canonical path, steps up levelsUp parents and compares with root. For example,
    // workflows/wf1/run_7 with 2 levels reaches workflows. Any exception, including an IO or
    // security error, gives false.
    private fun File.isDescendantOf(root: File, levelsUp: Int): Boolean = runCatching {
        if (!isDirectory || Files.isSymbolicLink(toPath())) return@runCatching false
        var parent = canonicalFile
        repeat(levelsUp) { parent = parent.parentFile ?: return@runCatching false }
        parent == root
    }.getOrDefault(false)

    // listFiles returns null for non-directories or IO errors, which becomes an empty sequence.
    private fun File.listChildFiles(): Sequence<File> = listFiles().orEmpty().asSequence()

    // Both .ipek and run-manifest.json must be real, non-symlinked entries, and the canonical
    // manifest must lie inside the canonical run directory. The relative path uses '/' separators,
    // for example workflows/wf1/run_7/.ipek/run-manifest.json.
    private fun File.toManifestSource(): ManifestSource? = runCatching {
        val ipekDir = File(this, ".ipek")
        val manifest = File(ipekDir, "run-manifest.json")
        if (!ipekDir.isDirectory || Files.isSymbolicLink(ipekDir.toPath())) return@runCatching null
        if (!manifest.isFile || Files.isSymbolicLink(manifest.toPath())) return@runCatching null
        val canonicalRun = canonicalFile.toPath()
        val canonicalManifest = manifest.canonicalFile
        if (!canonicalManifest.toPath().startsWith(canonicalRun)) return@runCatching null
        ManifestSource(
            runDir = this,
            relativePath = canonicalManifest.relativeTo(rootDir.canonicalFile).invariantSeparatorsPath,
            size = manifest.length(),
            modifiedAt = manifest.lastModified(),
        )
    }.getOrNull()

    // size and modifiedAt describe the manifest file and feed the fingerprint and the candidate
    // tie-break.
    internal data class ManifestSource(
        val runDir: File,
        val relativePath: String,
        val size: Long,
        val modifiedAt: Long,
    )
    // The length prefix marks where the path ends even if it contains colons. A record looks like
    // 5:a/b.c:10:99, and records are joined by newlines before hashing.
    private fun fingerprintSources(paths: List<ManifestSource>): String = paths.joinToString("\n") { path ->
        "${path.relativePath.length}:${path.relativePath}:${path.size}:${path.modifiedAt}"
    }.sha256Hex()

    // Fields are joined by the unit separator character and records by newlines. Any change in
    // control state, timestamps, revision, digest or the serialized definition alters the hash.
    private fun fingerprintAutomations(values: List<DeviceAutomationRegistration>): String {
        return values.joinToString("\n") { automation ->
            val json = AutomationJsonSerializers.json()
            listOf(
                automation.scheduleId,
                automation.workflowId,
                automation.workflowName,
                automation.scheduleName,
                automation.scheduleRevision.toString(),
                automation.rulesDigest,
                automation.controlState.name,
                automation.nextPlannedAt?.toString().orEmpty(),
                automation.synchronizedAt.toString(),
                automation.refreshedAt.toString(),
                json.encodeToString(WorkflowScheduleDefinition.serializer(), automation.definition),
            ).joinToString("\u001f")
        }.sha256Hex()
    }

    // Rule texts are joined by "; ", followed by " · " and the timezone id. The whole string is
    // cut to 500 characters, which can drop the timezone when there are many rules.
    private fun describeSchedule(automation: DeviceAutomationRegistration): String = (automation.definition
        .rules
        .rules
        .joinToString("; ") { rule -> describeRule(rule) } + " · ${automation.definition.timezoneId}")
        .take(500)

    private fun describeRule(rule: ScheduleRule): String = when (rule) {
        is OnceScheduleRule -> "Once ${rule.localDate} at ${rule.localTime}"
        is IntervalScheduleRule -> buildString {
            // For example, every 15 with unit MINUTES, days MONDAY and TUESDAY, and anchor 08:00
            // gives "Every 15 minutes on Mon, Tue from 08:00".
            append("Every ").append(rule.every).append(' ').append(rule.unit.name.lowercase(Locale.ROOT))
            // A null or empty day list omits the " on ..." part.
            rule.daysOfWeek?.takeIf { it.isNotEmpty() }?.let { days ->
                append(" on ").append(
                    days.joinToString(", ") { day ->
                        day.name.take(3).lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
                    },
                )
            }
            append(" from ").append(rule.anchorLocalTime)
        }
        is DailyScheduleRule -> "Daily at ${rule.localTime}"
        is WeeklyScheduleRule ->
            "${rule.daysOfWeek.joinToString(", ") { day ->
                day.name.take(3).lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
            }} at ${rule.localTime}"
        is MonthlyScheduleRule ->
            "Monthly on ${if (rule.lastDay) "the last day" else "day ${rule.dayOfMonth ?: "?"}"} at ${rule.localTime}"
    }

    // Each digest byte becomes two lowercase hex digits, giving 64 characters.
    private fun String.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(encodeToByteArray())
            .joinToString(separator = "") { "%02x".format(it) }

    // When the manifest has no explicit source, the startedBy text is mapped instead. Duration is
    // null until completion and clamped to zero if completedAt precedes createdAt.
    private fun toRunEntry(manifest: WorkflowRunManifest): DashboardRunProjection = DashboardRunProjection(
        workflowId = manifest.workflowId,
        runId = manifest.runId,
        workflowName = manifest.workflowName,
        status = manifest.status.name,
        source = (manifest.source ?: parseRunSource(manifest.startedBy)).name,
        scheduleId = manifest.scheduleId,
        occurrenceId = manifest.occurrenceId,
        startedAt = manifest.createdAt,
        endedAt = manifest.completedAt,
        durationMillis = manifest.completedAt?.let { (it - manifest.createdAt).coerceAtLeast(0L) },
        updatedAt = manifest.updatedAt,
    )

    // Worker names come from the workflow snapshot and fall back to the worker id. Warnings use
    // the unsuccessful item count when items exist, otherwise 1 for PARTIAL_SUCCESS and 0 for
    // anything else. Duration needs both start and completion times.
    private fun workerRecords(manifest: WorkflowRunManifest): List<DashboardRunWorkerProjection> {
        val names = manifest.workflowSnapshot.workers.associate { it.id to it.effectiveDisplayName }
        return manifest.workerStates.map { worker ->
            val items = worker.items
            DashboardRunWorkerProjection(
                workflowId = manifest.workflowId,
                runId = manifest.runId,
                workerId = worker.workerId,
                workerName = names[worker.workerId] ?: worker.workerId,
                status = worker.status.name,
                itemsIn = items?.total,
                itemsOut = items?.succeededOrReused,
                warnings = items?.unsuccessful ?: if (worker.status == WorkerRunStatus.PARTIAL_SUCCESS) 1 else 0,
                durationMillis = worker.completedAt?.let { completed -> worker.startedAt?.let { started -> (completed - started).coerceAtLeast(0L) } },
            )
        }
    }

    // Matching is case-insensitive, so "MCP" and "mcp" both map to EXTERNAL_MCP, and unrecognised
    // text becomes OTHER.
    private fun parseRunSource(raw: String): RunSource = when (raw.lowercase(Locale.ROOT)) {
        "dashboard" -> RunSource.DASHBOARD
        "schedule", "automation" -> RunSource.SCHEDULE
        "manual", "manual_ui", "builder" -> RunSource.MANUAL_UI
        "item_redrive" -> RunSource.ITEM_REDRIVE
        "external_mcp", "mcp" -> RunSource.EXTERNAL_MCP
        "worker_test" -> RunSource.WORKER_TEST
        "ai", "assistant", "ipek_ai" -> RunSource.IPEK_AI
        else -> RunSource.OTHER
    }

    // Key for deduplicating manifests that report the same workflow and run ids from different
    // directories.
    private data class RunIdentity(val workflowId: String, val runId: String)

    private data class ManifestCandidate(
        val source: ManifestSource,
        val manifest: WorkflowRunManifest,
    )

    private companion object {
        /**
         * A higher manifest updatedAt wins, and file modification time breaks ties. Groups from
         * groupBy are never empty, so the maxWithOrNull result used with !! is always present.
         */
        val manifestCandidateComparator: Comparator<ManifestCandidate> =
            compareBy<ManifestCandidate> { it.manifest.updatedAt }.thenBy { it.source.modifiedAt }
    }
}
