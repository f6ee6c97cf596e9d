/*
 * Connects MCP tool calls to the open project's Project DB. callTool checks the tool name and
 * resolves the open project, then dispatches to inspect, query, execute or resetOwner. It turns
 * DatastoreException and IllegalArgumentException into failed results and audits write and reset
 * calls. Destructive row changes and owner resets need two calls: a preview stores a random
 * planToken in the shared plans map, bound to a string that describes the request. The later apply
 * call must present that token within its ten-minute lifetime. The top-level helpers read typed
 * values from the JSON arguments and turn parameter arrays into plain Kotlin scalars.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.datastore.DatastoreSummary
import com.quameren.desktop.datastore.ErrorCode
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.QueryLimits
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.datastore.SqlStatementGuard
import com.quameren.desktop.domain.repository.ProjectRepository
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Reads the tool's "mode" argument, trimmed and lowercased, or [fallback] when it is missing or empty. */
fun datastoreToolMode(arguments: JsonObject, fallback: String): String =
    (arguments["mode"] as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: fallback

/**
 * Declared as Nothing so callers can use it in elvis or when branches; callTool turns the thrown
 * DatastoreException into a failed result that carries its code.
 */
internal fun datastoreError(kind: ErrorCode, message: String): Nothing =
    throw DatastoreException(kind, message)

/**
 * Blank or whitespace-only values count as missing; a value that is an object or array makes
 * jsonPrimitive throw instead of returning null.
 */
internal fun JsonObject.string(name: String): String? =
    this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

/**
 * Only a primitive that booleanOrNull accepts counts; anything else reads as null, which the
 * confirm checks treat as not confirmed.
 */
internal fun JsonObject.bool(name: String): Boolean? = this[name]?.jsonPrimitive?.booleanOrNull

/**
 * intOrNull yields null for non-integral or out-of-range text, so "limit": 2.5 falls back to the
 * caller's default (20 in recent_changes).
 */
internal fun JsonObject.int(name: String): Int? = this[name]?.jsonPrimitive?.intOrNull

/**
 * Used for expectedDataRevision; a value that does not parse as a Long reads as absent, so the
 * revision check is skipped.
 */
internal fun JsonObject.long(name: String): Long? = this[name]?.jsonPrimitive?.longOrNull

/**
 * A missing or non-array value gives an empty list, so a call without params binds nothing; each
 * element goes through toScalar, which rejects nested arrays and objects.
 */
internal fun JsonObject.jsonScalarList(name: String): List<Any?> =
    (this[name] as? JsonArray)?.map { it.toScalar() } ?: emptyList()

/**
 * Every element must itself be an array: [[1,"a"],[2,null]] becomes [[1L,"a"],[2L,null]], while
 * [1,2] or a non-array top level fails with IllegalArgumentException.
 */
internal fun readParameterSets(value: JsonElement?): List<List<Any?>> {
    val values = value as? JsonArray
        ?: throw IllegalArgumentException("parameterSets must be an array of arrays.")
    return values.map { row ->
        val item = row as? JsonArray
            ?: throw IllegalArgumentException("parameterSets must be an array of arrays.")
        item.map { it.toScalar() }
    }
}

/**
 * Maps one JSON parameter to the value bound into SQL; only null and primitives are accepted.
 */
private fun JsonElement.toScalar(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> if (isString) {
        // Quoted JSON strings stay strings even when they look numeric, so "42" binds as text.
        content
    } else {
        // Unquoted primitives are tried in the order boolean, Long, Double: true gives true, 42
        // gives 42L, 4.5 gives 4.5; the raw content is the last resort when none of these parse.
        booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
    }
    is JsonObject -> throw IllegalArgumentException("Parameters must be JSON null, string, number, or boolean — not an object.")
    else -> throw IllegalArgumentException("Parameters must be JSON null, string, number, or boolean — not an array.")
}

/**
 * Project DB tools of the MCP server over the open project's datastore: inspection, read-only
 * queries, row changes and owner resets. Destructive changes and owner resets apply only with the
 * planToken of a matching preview, after a verified recovery snapshot.
 */
class IpekMcpProjectDatastoreService(
    private val projectRepository: ProjectRepository,
    private val projectDbStore: ProjectDbStore,
    private val auditLog: IpekMcpAuditLog? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // A preview's token, bound to the exact request (or owner and revisions) it previewed.
    private class PendingPlan(val binding: String, val expiresAt: Long, val dataRevision: Long, val schemaRevision: Long)

    /**
     * Shared between previews and applies, keyed by planToken; newPlan adds entries and takePlan
     * removes them.
     */
    private val plans = ConcurrentHashMap<String, PendingPlan>()

    fun listTools(): List<IpekMcpToolDefinition> = IpekMcpDatastoreTools.definitions()

    /** Summary of the given project's Project DB, or of the open project when [projectId] is null. */
    suspend fun datastoreSummary(projectId: String?): IpekMcpDatastoreSummary? {
        /**
         * projectId is looked up first; when it is null or the lookup yields null, the open
         * project is used, and with neither the result is null.
         */
        val project = projectId?.let(projectRepository::findProjectById) ?: projectRepository.getCurrentProject() ?: return null
        return projectDataSummary(File(project.folderPath))
    }

    suspend fun projectDataSummary(projectDir: File): IpekMcpDatastoreSummary =
        projectDbStore.deleteStore(storeFile(projectDir)).toMcp()

    /**
     * Returns null for names outside IpekMcpDatastoreTools.toolNames, so the caller can route the
     * call elsewhere; otherwise it returns a result whose isError mirrors !ok.
     */
    internal suspend fun callTool(
        toolName: String,
        arguments: JsonObject,
        origin: String,
        clientName: String?,
    ): IpekMcpDatastoreToolCallResult? {
        if (toolName !in IpekMcpDatastoreTools.toolNames) return null
        // Every tool works on the currently open project; with no project open, the call fails
        // with no_project_open and nothing is dispatched.
        val project = projectRepository.getCurrentProject()
        val result = if (project == null) {
            IpekMcpDatastoreResult(ok = false, message = "No project is open.", errorCode = "no_project_open")
        } else {
            val root = File(project.folderPath)
            // The actor handed to the store names the mcp surface, the client name (or the origin
            // when there is none) and the project id.
            val actor = RunSource2.AgentSource(surface = "mcp", client = clientName ?: origin, projectId = project.id)
            // Only these two exception types become failed results; any other exception propagates
            // out of callTool.
            try {
                // Names in toolNames other than the first three fall through to resetOwner.
                when (toolName) {
                    "inspect_project_datastore" -> inspect(root, arguments)
                    "query_project_datastore" -> query(root, actor, arguments)
                    "execute_project_datastore" -> execute(root, actor, arguments)
                    else -> resetOwner(root, actor, arguments)
                }
            } catch (error: DatastoreException) {
                IpekMcpDatastoreResult(ok = false, message = error.message ?: "Project DB call failed.", errorCode = error.code.code)
            } catch (error: IllegalArgumentException) {
                IpekMcpDatastoreResult(ok = false, message = error.message ?: "Invalid arguments.", errorCode = "invalid_arguments")
            }
        }
        // Only the two write tools are audited, both on success and on failure; an owner reset is
        // always logged as destructive, even when an exception left the result unflagged.
        if (toolName == "execute_project_datastore" || toolName == "reset_project_datastore_owner") {
            auditLog?.record(
                toolName = toolName,
                workflowId = null,
                workerId = arguments.string("owner"),
                destructive = result.destructive || toolName == "reset_project_datastore_owner",
                ok = result.ok,
                errorCode = result.errorCode,
                message = result.auditSummary(),
            )
        }
        return IpekMcpDatastoreToolCallResult(result = result, isError = !result.ok)
    }

    private suspend fun inspect(root: File, arguments: JsonObject): IpekMcpDatastoreResult {
        val file = storeFile(root)
        // A missing action means summary; an unrecognised one throws IllegalArgumentException,
        // reported as invalid_arguments.
        return when (val action = arguments.string("action") ?: "summary") {
            "summary" -> {
                val summary = projectDataSummary(root)
                IpekMcpDatastoreResult(
                    ok = true,
                    message = if (summary.initialized) "Project DB summary." else "This project has no Project DB yet.",
                    summary = summary,
                    dataRevision = summary.dataRevision,
                    schemaRevision = summary.schemaRevision,
                )
            }
            "list_tables" -> {
                // includeIpekMetadata defaults to false and is passed on to the store's listing;
                // platform tables are marked through isIpekMetadata.
                val tables = projectDbStore.listEntries(file, arguments.bool("includeIpekMetadata") ?: false).map { table ->
                    IpekMcpDatastoreTable(
                        name = table.name,
                        owner = table.owner,
                        schemaVersion = table.schemaVersion,
                        isIpekMetadata = table.isPlatformTable,
                        lastWriterActorKind = table.lastWriterActorKind,
                        lastWriterActorKey = table.lastWriterActorKey,
                        lastWrittenAt = table.lastWrittenAt,
                    )
                }
                IpekMcpDatastoreResult(ok = true, message = "${tables.size} table(s).", tables = tables)
            }
            "describe_table" -> {
                // A blank table name counts as missing.
                val table = arguments.string("table") ?: throw IllegalArgumentException("describe_table requires table.")
                val schema = projectDbStore.tableSchema(file, table)
                IpekMcpDatastoreResult(
                    ok = true,
                    message = "Schema of $table.",
                    tableSchema = IpekMcpDatastoreTableSchema(
                        name = schema.name,
                        owner = schema.owner,
                        withoutRowid = schema.withoutRowid,
                        primaryKey = schema.primaryKey,
                        columns = schema.columns.map {
                            // Only whether a default exists is exposed, not the default value
                            // itself.
                            IpekMcpDatastoreColumn(it.name, it.declaredType, it.notNull, it.defaultValue != null, it.primaryKeyPosition)
                        },
                        indexes = schema.indexes.map { IpekMcpDatastoreIndex(it.name, it.unique, it.columns) },
                        foreignKeys = schema.foreignKeys.map { IpekMcpDatastoreForeignKey(it.column, it.referencesTable, it.referencesColumn) },
                        appliedMigrations = schema.appliedMigrations.map {
                            IpekMcpDatastoreMigration(it.version, it.description, it.appliedAt, it.destructive)
                        },
                    ),
                )
            }
            "recent_changes" -> {
                // Defaults to 20 and is clamped to 1..100, so 0 becomes 1 and 500 becomes 100; an
                // absent table argument is passed on as null.
                val limit = (arguments.int("limit") ?: 20).coerceIn(1, 100)
                val changes = projectDbStore.listChanges(file, arguments.string("table"), limit).map {
                    IpekMcpDatastoreChange(
                        journalId = it.journalId,
                        at = it.at,
                        operation = it.operation,
                        status = it.status,
                        actorKind = it.actorKind,
                        actorKey = it.actorKey,
                        runId = it.runId,
                        workerInstanceId = it.workerInstanceId,
                        rowsAffected = it.rowsAffected,
                        tables = it.tables,
                        errorCode = it.errorCode,
                    )
                }
                IpekMcpDatastoreResult(ok = true, message = "${changes.size} recent change(s).", changes = changes)
            }
            "integrity" -> {
                // blockOnFailure=false is passed; a failed check still returns ok=true, with the
                // outcome carried in integrityStatus and the message.
                val check = projectDbStore.checkIntegrity(file, blockOnFailure = false)
                IpekMcpDatastoreResult(
                    ok = true,
                    message = if (check.ok) "Integrity check passed." else "Integrity check failed: ${check.detail}",
                    integrityStatus = if (check.ok) "ok" else "failed",
                )
            }
            else -> throw IllegalArgumentException("Unknown inspect action '$action'.")
        }
    }

    private suspend fun query(root: File, actor: RunSource2, arguments: JsonObject): IpekMcpDatastoreResult {
        val sql = arguments.string("sql") ?: throw IllegalArgumentException("query_project_datastore requires sql.")
        // Defaults to 200 rows, clamped to 1..2000: maxRows=5000 runs with 2000 and maxRows=0 runs
        // with 1.
        val maxRows = (arguments.int("maxRows") ?: 200).coerceIn(1, 2_000)
        val result = projectDbStore.runQuery(root, actor, sql, arguments.jsonScalarList("params"), QueryLimits.standard(maxRows))
        // The revision is read after the query in a separate summary call and returned, so a later
        // execute can pass it as expectedDataRevision.
        val revision = projectDataSummary(root).dataRevision
        return IpekMcpDatastoreResult(
            ok = true,
            message = "${result.rows.size} row(s)" + if (result.truncated) ", truncated." else ".",
            columns = result.columns.map { it.name },
            columnTypes = result.columns.map { it.declaredType },
            rows = result.rows.map { row -> row.values().map(::cellText) },
            rowCount = result.rows.size,
            rowsTruncated = result.truncated,
            returnedBytes = result.returnedBytes,
            dataRevision = revision,
        )
    }

    private suspend fun execute(root: File, actor: RunSource2, arguments: JsonObject): IpekMcpDatastoreResult {
        val sql = arguments.string("sql") ?: throw IllegalArgumentException("execute_project_datastore requires sql.")
        // The SQL is analysed before any other argument check, so a statement the guard rejects
        // fails even in preview mode; the analysis supplies the kind, fingerprint, direct target
        // and destructive reasons.
        val analysis = SqlStatementGuard.parseForExecute(sql)
        // When parameterSets is present it selects the batch path below, and params is then not
        // used.
        val parameterSets = arguments["parameterSets"]?.let(::readParameterSets)
        val params = arguments.jsonScalarList("params")
        // A statement is destructive when the guard reports at least one reason; only then are a
        // planToken, confirmDestructive and a recovery snapshot required.
        val destructive = analysis.destructiveReasons.isNotEmpty()
        // Combines the statement fingerprint with the raw JSON text of params and parameterSets,
        // so the apply call must repeat them exactly; changing a single parameter value gives a
        // different binding, and takePlan then rejects the token.
        val binding = "execute:${analysis.fingerprint}:${arguments["params"]}:${arguments["parameterSets"]}"
        // This one summary feeds both the preview's revisions and the expectedDataRevision
        // comparison.
        val summary = projectDataSummary(root)
        val target = listOfNotNull(analysis.directTarget)
        // Mode defaults to apply here; a preview stores a plan even for non-destructive statements
        // and returns without writing.
        if (datastoreToolMode(arguments, fallback = "apply") == "preview") {
            val token = newPlan(binding, summary)
            return IpekMcpDatastoreResult(
                ok = true,
                message = "Preview of ${analysis.kind.name}" + if (destructive) " (destructive)." else ".",
                operation = analysis.kind.name,
                targetTables = target,
                destructive = destructive,
                destructiveReasons = analysis.destructiveReasons.map { it.name },
                requiresRecoverySnapshot = destructive,
                planToken = token.first,
                planTokenExpiresAt = token.second,
                dataRevision = summary.dataRevision,
                schemaRevision = summary.schemaRevision,
            )
        }
        // Every write, destructive or not, needs confirmWrite=true; this is checked before the
        // revision and plan checks, so no token is consumed without it.
        if (arguments.bool("confirmWrite") != true) {
            return IpekMcpDatastoreResult(ok = false, message = "Set confirmWrite=true to change rows.", errorCode = "confirm_write_required")
        }
        // When expectedDataRevision is given, it must equal the current dataRevision: expected 41
        // with a current value of 42 returns stale_data_revision.
        arguments.long("expectedDataRevision")?.let { expected ->
            if (expected != summary.dataRevision) {
                return IpekMcpDatastoreResult(
                    ok = false,
                    message = "The Project DB changed since revision $expected (now ${summary.dataRevision}). Read again before writing.",
                    errorCode = "stale_data_revision",
                    dataRevision = summary.dataRevision,
                )
            }
        }
        var snapshotPath: String? = null
        if (destructive) {
            // confirmDestructive is tested first, so the token is consumed only when it is true; a
            // consumed token that fails the binding or expiry check is gone, and a new preview is
            // needed.
            if (arguments.bool("confirmDestructive") != true || takePlan(arguments.string("planToken"), binding) == null) {
                return IpekMcpDatastoreResult(
                    ok = false,
                    message = "This change is destructive (${analysis.destructiveReasons.joinToString { it.name }}). Preview it with " +
                        "mode=\"preview\", then repeat the identical request with its planToken and confirmDestructive=true.",
                    errorCode = "preview_required",
                    destructive = true,
                    destructiveReasons = analysis.destructiveReasons.map { it.name },
                )
            }
            // The snapshot is taken only after every check has passed and before the write, and
            // its path is returned with the result.
            snapshotPath = recoverySnapshot(root, "agent write: ${analysis.kind.name}")
        }
        val file = storeFile(root)
        return if (parameterSets != null) {
            // Batch path: every parameter set runs the same SQL, and the counts of sets applied
            // and rows affected come from the store's outcome.
            val outcome = projectDbStore.batch(sql, parameterSets, 1_000, 67_108_864L, file, null, actor, null, null, null)
            IpekMcpDatastoreResult(
                ok = true,
                message = "Applied ${outcome.parameterSetsApplied} parameter set(s); ${outcome.rowsAffected} row(s) affected.",
                operation = analysis.kind.name,
                targetTables = target,
                changedTables = outcome.changedTables,
                rowsAffected = outcome.rowsAffected,
                parameterSetsApplied = outcome.parameterSetsApplied,
                journalId = outcome.journalId,
                transactionId = outcome.transactionId,
                destructive = destructive,
                recoverySnapshotPath = snapshotPath,
                dataRevision = outcome.dataRevision,
            )
        } else {
            // Single-statement path binds params; the returned dataRevision is the one from the
            // outcome, after the write.
            val outcome = projectDbStore.execute(sql, params, file, null, actor, null, null, null)
            IpekMcpDatastoreResult(
                ok = true,
                message = "${outcome.rowsAffected} row(s) affected.",
                operation = analysis.kind.name,
                targetTables = target,
                changedTables = outcome.changedTables,
                rowsAffected = outcome.rowsAffected,
                journalId = outcome.journalId,
                transactionId = outcome.transactionId,
                destructive = destructive,
                recoverySnapshotPath = snapshotPath,
                dataRevision = outcome.dataRevision,
            )
        }
    }

    private suspend fun resetOwner(root: File, actor: RunSource2, arguments: JsonObject): IpekMcpDatastoreResult {
        val owner = arguments.string("owner") ?: throw IllegalArgumentException("reset_project_datastore_owner requires owner.")
        val file = storeFile(root)
        // Unlike execute, the mode defaults to preview here, and any value other than apply only
        // previews.
        if (datastoreToolMode(arguments, fallback = "preview") != "apply") {
            val preview = projectDbStore.repairStore(file, owner)
            // Any blocker (a dependent table that references a table to be dropped) means no
            // planToken is issued, so the reset cannot be applied.
            val blocked = preview.blockers.isNotEmpty()
            // The binding is just "reset:" plus the owner; the plan keeps the preview's revisions,
            // which the apply step later hands to the store.
            val token = if (blocked) null else newPlan("reset:$owner", preview.dataRevision, preview.schemaRevision)
            // totalRows treats unknown row counts as zero: tables with 10, null and 5 rows total
            // 15.
            return IpekMcpDatastoreResult(
                ok = true,
                message = "Resetting $owner would drop ${preview.tables.size} table(s)" + if (blocked) "; blocked." else ".",
                operation = "owner_reset",
                targetTables = preview.tables.map { it.name },
                destructive = true,
                requiresRecoverySnapshot = true,
                ownerResetPreview = IpekMcpOwnerResetPreview(
                    owner = preview.owner,
                    migrationVersion = preview.migrationVersion,
                    tables = preview.tables.map { IpekMcpOwnerResetTable(it.name, it.rowCount) },
                    blockers = preview.blockers.map { IpekMcpOwnerResetBlocker(it.dependentTable, it.referencedTable) },
                    totalRows = preview.tables.sumOf { it.rowCount ?: 0L },
                    blocked = blocked,
                ),
                planToken = token?.first,
                planTokenExpiresAt = token?.second,
                dataRevision = preview.dataRevision,
                schemaRevision = preview.schemaRevision,
            )
        }
        val confirmation = arguments.string("confirmOwner")
        // The token is taken before the other checks, so an apply that lacks confirmDestructive or
        // has the wrong confirmOwner still consumes it.
        val plan = takePlan(arguments.string("planToken"), "reset:$owner")
        // confirmOwner must equal owner exactly, case included.
        if (plan == null || arguments.bool("confirmDestructive") != true || confirmation != owner) {
            return IpekMcpDatastoreResult(
                ok = false,
                message = "Preview the reset of $owner first, then apply with its planToken, confirmDestructive=true and confirmOwner=\"$owner\".",
                errorCode = "preview_required",
                destructive = true,
            )
        }
        // The revisions recorded at preview time are passed, not the current ones, together with
        // previewed=true and the confirmation string.
        val reset = projectDbStore.runTransaction(
            file,
            actor,
            owner,
            plan.dataRevision,
            plan.schemaRevision,
            previewed = true,
            confirmation = confirmation,
        )
        // The snapshot path here comes from the store's reset result, not from recoverySnapshot.
        return IpekMcpDatastoreResult(
            ok = true,
            message = "Dropped ${reset.droppedTables.size} table(s) of $owner.",
            operation = "owner_reset",
            changedTables = reset.droppedTables,
            journalId = reset.journalId,
            destructive = true,
            recoverySnapshotPath = reset.recoverySnapshot.path,
            dataRevision = reset.dataRevision,
            schemaRevision = reset.schemaRevision,
        )
    }

    /**
     * Overload that takes both revisions from a summary.
     */
    private fun newPlan(binding: String, summary: IpekMcpDatastoreSummary): Pair<String, Long> =
        newPlan(binding, summary.dataRevision, summary.schemaRevision)

    private fun newPlan(binding: String, dataRevision: Long, schemaRevision: Long): Pair<String, Long> {
        val token = UUID.randomUUID().toString()
        // With a lifetime of 600,000 ms, a preview made at clock 1,000,000 expires at 1,600,000.
        val expiresAt = clock() + PlanTokenLifetimeMillis
        plans[token] = PendingPlan(binding, expiresAt, dataRevision, schemaRevision)
        return token to expiresAt
    }

    // A token is used once: it is removed whether or not it matches.
    private fun takePlan(token: String?, binding: String): PendingPlan? {
        // A null token returns null without touching the map.
        val plan = token?.let(plans::remove) ?: return null
        // An expired or mismatched plan yields null; an expiresAt equal to the current clock still
        // passes.
        return plan.takeIf { it.binding == binding && it.expiresAt >= clock() }
    }

    /**
     * The target file name embeds the current clock millis under datastore-backups in the project
     * folder; the returned path is what execute reports.
     */
    private suspend fun recoverySnapshot(root: File, reason: String): String =
        projectDbStore.replaceStore(storeFile(root), File(root, "datastore-backups/agent-${clock()}.db"), reason).path

    /**
     * Every tool resolves the Project DB as datastore.db directly in the project folder.
     */
    private fun storeFile(projectDir: File): File = File(projectDir, "datastore.db")

    /**
     * Turns a cell into display text: null becomes "NULL", a 16-byte blob "<16 bytes>", and
     * anything else its toString().
     */
    private fun cellText(value: Any?): String = when (value) {
        null -> "NULL"
        is ByteArray -> "<${value.size} bytes>"
        else -> value.toString()
    }

    /**
     * Copies the store summary field by field; table refs keep only the name and owner, and
     * capacityState becomes its lowercased enum name.
     */
    private fun DatastoreSummary.toMcp(): IpekMcpDatastoreSummary = IpekMcpDatastoreSummary(
        initialized = initialized,
        tableCount = tableCount,
        tables = tables.map { IpekMcpDatastoreTableRef(it.name, it.owner) },
        tablesTruncated = tablesTruncated,
        dataRevision = dataRevision,
        schemaRevision = schemaRevision,
        databaseBytes = databaseBytes,
        walBytes = walBytes,
        availableDiskBytes = availableDiskBytes,
        capacityState = capacityState.name.lowercase(),
        integrityStatus = integrityStatus,
        latestVerifiedBackupAt = latestVerifiedBackupAt,
        earliestJournalAt = earliestJournalAt,
        readOnlyReason = readOnlyReason,
    )

    private companion object {
        // Ten minutes in milliseconds (600,000), added to the clock by newPlan for each token's
        // expiry.
        const val PlanTokenLifetimeMillis = 10 * 60 * 1000L
    }
}
