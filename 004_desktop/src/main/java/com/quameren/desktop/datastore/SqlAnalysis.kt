/*
 * Holds the outcome of analyzing a SQL request as immutable values, from statement count and
 * keywords to reserved names, destructive reasons and parameter usage. The two flags below are
 * recomputed from their lists on each read, so they always match them.
 */
package com.quameren.desktop.datastore

/** Result of analyzing a SQL request. */
data class SqlAnalysis(
    val statementCount: Int,
    val firstKeyword: String?,
    val rootKeyword: String?,
    val kind: SqlStatementKind,
    val directTarget: String?,
    val schemaObjectName: String?,
    val schemaTableName: String?,
    val hasTopLevelWhere: Boolean,
    val reservedObjectNames: List<String>,
    val destructiveReasons: List<DestructiveWriteKind>,
    val forbiddenForeignKeyActions: List<String>,
    val canonicalShape: String,
    val fingerprint: String,
    val positionalParameterCount: Int,
    val usesNamedParameters: Boolean,
) {
    /**
     * An empty list gives false.
     */
    val hasReservedObjectNames: Boolean get() = reservedObjectNames.isNotEmpty()
    /**
     * An empty list gives false.
     */
    val hasDestructiveReasons: Boolean get() = destructiveReasons.isNotEmpty()
}
