/*
 * Holds the outcome of a project-datastore tool call and turns it into text for display or an
 * audit log. The fields fall into sections for discovery, schema, change history, reads, writes,
 * plan tokens and next actions, and nearly all of them default to null, empty or zero. asText
 * walks those sections in a fixed order and prints only the ones that carry data, so a caller
 * fills in just the fields its operation produced. auditSummary reduces the write fields to one
 * line and reports the parameter-set count as a coarse size bucket from batchBucket. Both methods
 * only read the immutable fields, so they can be called any number of times and in any order.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Result of a project-datastore tool, available as structured data or flattened to text via [asText].
 */
@Serializable
data class IpekMcpDatastoreResult(
    val ok: Boolean,
    /** Short summary; always present. */
    val message: String,
    val errorCode: String? = null,

    // ── Discovery / health ──────────────────────────────────────────────────────────────
    val summary: IpekMcpDatastoreSummary? = null,
    val tables: List<IpekMcpDatastoreTable> = emptyList(),

    // ── Schema ──────────────────────────────────────────────────────────────────────────
    val tableSchema: IpekMcpDatastoreTableSchema? = null,

    // ── Provenance / changes ────────────────────────────────────────────────────────────
    val changes: List<IpekMcpDatastoreChange> = emptyList(),
    val integrityStatus: String? = null,
    val suggestedQueries: List<String> = emptyList(),

    // ── Reads ───────────────────────────────────────────────────────────────────────────
    val columns: List<String> = emptyList(),
    /** Parallel to [columns]; a null entry is printed as `?`. */
    val columnTypes: List<String?> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val rowCount: Int = 0,
    val rowsTruncated: Boolean = false,
    val returnedBytes: Long = 0,

    // ── Writes (preview / apply / recovery) ─────────────────────────────────────────────
    val operation: String? = null,
    val targetTables: List<String> = emptyList(),
    val changedTables: List<String> = emptyList(),
    val rowsAffected: Long = 0,
    val parameterSetsApplied: Int = 0,
    val journalId: Long? = null,
    val transactionId: String? = null,
    val destructive: Boolean = false,
    val destructiveReasons: List<String> = emptyList(),
    val requiresRecoverySnapshot: Boolean = false,
    val recoverySnapshotPath: String? = null,
    val ownerResetPreview: IpekMcpOwnerResetPreview? = null,

    // ── Plan tokens / revision binding ──────────────────────────────────────────────────
    val planToken: String? = null,
    val planTokenExpiresAt: Long? = null,
    val revisionBinding: String? = null,
    val dataRevision: Long? = null,
    val schemaRevision: Long? = null,

    val missingObject: String? = null,
    /** Suggested next steps. */
    val nextActions: List<String> = emptyList(),
) {
    /** Renders the result as plain text. */
    fun asText(): String = buildString {
        // The message is always the first line, and the trim on the finished text removes the
        // newline left by the last appendLine.
        appendLine(message)
        // A summary whose initialized flag is false prints nothing, so for an uninitialized
        // datastore only the message and later sections appear.
        summary?.let { s ->
            if (s.initialized) {
                appendLine(
                    "Project DB: ${s.tableCount} table(s), data revision ${s.dataRevision}, " +
                        "schema revision ${s.schemaRevision}, ${s.databaseBytes} bytes (+${s.walBytes} WAL), " +
                        "integrity=${s.integrityStatus}, capacity=${s.capacityState}",
                )
                if (s.tables.isNotEmpty()) {
                    // A null owner is shown as "unowned", the same convention used in the table
                    // list and the schema header.
                    appendLine("Tables: " + s.tables.joinToString(", ") { "${it.name} (${it.owner ?: "unowned"})" })
                }
                if (s.tablesTruncated) appendLine("NOTE: table list truncated.")
                // This line appears only when earliestJournalAt is set; without it, nothing is
                // printed about how far back the history goes.
                s.earliestJournalAt?.let {
                    appendLine("Change history retained from: $it (nothing is known before this).")
                }
                s.readOnlyReason?.let { appendLine("READ-ONLY: $it") }
            }
        }
        ownerResetPreview?.let { p ->
            appendLine("Owner '${p.owner}' (migration v${p.migrationVersion}): ${p.tables.size} table(s), ${p.totalRows} row(s) would be dropped.")
            // A null rowCount prints as "uncounted" rather than zero, so an uncounted table is not
            // reported as empty.
            for (t in p.tables) appendLine("- ${t.name}: ${t.rowCount ?: "uncounted"} row(s)")
            // Blockers are listed only when blocked is true, and each appears as a dependent table
            // pointing at a referenced table.
            if (p.blocked) {
                appendLine(
                    "BLOCKED: " + p.blockers.joinToString(", ") { "${it.dependentTable} -> ${it.referencedTable}" } +
                        " (another owner's foreign keys point into this schema).",
                )
            }
        }
        // This list is separate from summary.tables, so a result that sets both prints two lines
        // starting with "Tables".
        if (tables.isNotEmpty()) {
            appendLine("Tables:")
            for (t in tables) {
                appendLine(
                    "- ${t.name} | owner=${t.owner ?: "unowned"} | schemaVersion=${t.schemaVersion ?: "-"} | " +
                        "lastWriter=${t.lastWriterActorKey ?: "none"}${if (t.isIpekMetadata) " | Ipek metadata" else ""}",
                )
            }
        }
        tableSchema?.let { s ->
            appendLine("Schema for ${s.name} (owner=${s.owner ?: "unowned"}):")
            for (c in s.columns) {
                // A null declaredType leaves a blank after the name, and primaryKeyPosition 2
                // appends " PK2".
                appendLine(
                    "- ${c.name} ${c.declaredType ?: ""}" +
                        (if (c.notNull) " NOT NULL" else "") +
                        (c.primaryKeyPosition?.let { " PK$it" } ?: ""),
                )
            }
            if (s.indexes.isNotEmpty()) {
                appendLine("Indexes: " + s.indexes.joinToString(", ") {
                    "${it.name}(${it.columns.joinToString(",")})" + if (it.unique) " UNIQUE" else ""
                })
            }
            if (s.foreignKeys.isNotEmpty()) {
                // A null referencesColumn prints as "rowid", for example "parent_id ->
                // parent.rowid".
                appendLine("Foreign keys: " + s.foreignKeys.joinToString(", ") {
                    "${it.column} -> ${it.referencesTable}.${it.referencesColumn ?: "rowid"}"
                })
            }
            if (s.appliedMigrations.isNotEmpty()) {
                appendLine("Applied migrations: " + s.appliedMigrations.joinToString(", ") { "v${it.version}" })
            }
            if (s.withoutRowid) appendLine("This table is WITHOUT ROWID.")
        }
        // Rows are printed only when column names exist, so rows without columns never show up in
        // the text.
        if (columns.isNotEmpty()) {
            appendLine(columns.joinToString(" | "))
            // The type line is skipped when every entry is null; ["INTEGER", null] prints as
            // "INTEGER | ?".
            if (columnTypes.any { it != null }) appendLine(columnTypes.joinToString(" | ") { it ?: "?" })
            rows.forEach { appendLine(it.joinToString(" | ")) }
            if (rowsTruncated) appendLine("NOTE: results truncated — more rows exist.")
        }
        if (changes.isNotEmpty()) {
            appendLine("Recent changes (table-level provenance only):")
            for (c in changes) {
                appendLine(
                    "- #${c.journalId} ${c.operation}/${c.status} by ${c.actorKind}:${c.actorKey}" +
                        (c.runId?.let { " run=$it" } ?: "") +
                        " tables=${c.tables.joinToString(",")}" +
                        (c.rowsAffected?.let { " rows=$it" } ?: ""),
                )
            }
        }
        operation?.let { appendLine("Operation: $it") }
        if (targetTables.isNotEmpty()) appendLine("Target tables: " + targetTables.joinToString(", "))
        if (changedTables.isNotEmpty()) appendLine("Changed tables: " + changedTables.joinToString(", "))
        // Zero counts are left out, so a write that touched no rows prints no "Rows affected"
        // line.
        if (rowsAffected > 0) appendLine("Rows affected: $rowsAffected")
        if (parameterSetsApplied > 0) appendLine("Parameter sets applied: $parameterSetsApplied")
        // The reasons and the snapshot requirement print only under the destructive flag;
        // requiresRecoverySnapshot on its own produces no output.
        if (destructive) {
            appendLine("DESTRUCTIVE: ${destructiveReasons.joinToString("; ")}")
            if (requiresRecoverySnapshot) appendLine("A verified recovery snapshot is required first.")
        }
        recoverySnapshotPath?.let { appendLine("Recovery snapshot: $it") }
        // The expiry is printed as the raw planTokenExpiresAt value, with no date formatting.
        planToken?.let { appendLine("Plan token: $it (expires $planTokenExpiresAt)") }
        revisionBinding?.let { appendLine("Bound to: $it") }
        dataRevision?.let { appendLine("Data revision: $it") }
        schemaRevision?.let { appendLine("Schema revision: $it") }
        // The error code comes after the write and revision details, near the end, and is not next
        // to the message at the top.
        errorCode?.let { appendLine("Error code: $it") }
        if (nextActions.isNotEmpty()) {
            appendLine("Next actions:")
            nextActions.forEach { appendLine("- $it") }
        }
    }.trim()

    /**
     * One-line audit summary of a write: operation, target table count, rows affected, batch bucket,
     * destructive flag and error code.
     */
    fun auditSummary(): String = buildString {
        // An operation of null is logged as "project_data_change", so every audit line starts with
        // a label.
        append(operation ?: "project_data_change")
        append(" tables=").append(targetTables.size)
        append(" rows=").append(rowsAffected)
        append(" batchBucket=").append(batchBucket())
        append(" destructive=").append(destructive)
        // The error part appears only when errorCode is set, so a successful write ends with the
        // destructive flag.
        errorCode?.let { append(" error=").append(it) }
    }

    /**
     * Groups parameterSetsApplied into labels: 0 is none, 1 is single, up to 100 is small, up to
     * 1000 is medium, and anything above is large. For example, 250 becomes medium and 1001
     * becomes large.
     */
    private fun batchBucket(): String {
        val n = parameterSetsApplied
        return when {
            n == 0 -> "none"
            n == 1 -> "single"
            n <= 100 -> "small"
            n <= 1000 -> "medium"
            else -> "large"
        }
    }
}
