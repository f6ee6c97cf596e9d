/*
 * Rejects oversized or malformed datastore inputs before any SQL runs. checkSqlAndParams guards
 * one statement against QueryLimits, while checkBatch takes its limits as arguments and also
 * applies a fixed SQL size.
 */
package com.quameren.desktop.datastore

object DatastoreInputChecks {

    /** Validates a query's SQL length and parameter count before it touches the engine. */
    fun checkSqlAndParams(sql: String, parameters: List<Any?>, limits: QueryLimits) {
        // Length is counted in UTF-8 bytes, not characters, so ten "é" characters count 20.
        val sqlBytes = sql.toByteArray(Charsets.UTF_8).size
        if (sqlBytes > limits.maxSqlLengthBytes) {
            fail(
                ErrorCode.LIMIT_EXCEEDED,
                "SQL is $sqlBytes bytes, over this surface's ${limits.maxSqlLengthBytes}-byte limit.",
            )
        }
        if (parameters.size > limits.maxBindParameters) {
            fail(
                ErrorCode.LIMIT_EXCEEDED,
                "${parameters.size} bind parameters exceeds this surface's ${limits.maxBindParameters} limit.",
                details = listOf("Use executeBatch for repeated writes instead of one huge statement."),
            )
        }
    }

    /** Validates a whole batch's inputs before any row is written. */
    fun checkBatch(
        sql: String,
        parameterSets: List<List<Any?>>,
        maxParameterSets: Int,
        maxBatchInputBytes: Long,
    ) {
        if (parameterSets.size > maxParameterSets) {
            fail(
                ErrorCode.LIMIT_EXCEEDED,
                "${parameterSets.size} parameter sets exceeds the $maxParameterSets limit for this surface.",
                details = listOf(
                    "Chunk the ingestion across several calls. Earlier committed calls survive a " +
                        "later failure, so pair them with de-duplication keys.",
                ),
            )
        }
        // Sets with sizes 2, 2 and 3 give widths [2, 3] and fail; an empty batch has no widths and
        // passes.
        val widths = parameterSets.map { it.size }.distinct()
        if (widths.size > 1) {
            fail(
                ErrorCode.SQL_NOT_ALLOWED,
                "Every batch parameter set must bind the same number of parameters; " +
                    "found widths ${widths.sorted()}.",
            )
        }
        // The total is checked after each set, so with a 20-byte limit and sets estimated at 12
        // and 10 bytes, it fails on the second set.
        var total = 0L
        for (parameterSet in parameterSets) {
            total += DatastoreCodec.estimateBytes(parameterSet)
            if (total > maxBatchInputBytes) {
                fail(
                    ErrorCode.LIMIT_EXCEEDED,
                    "Batch inputs exceed the $maxBatchInputBytes-byte limit for this surface.",
                )
            }
        }
        // This SQL bound is a fixed literal rather than a QueryLimits field, and it is checked
        // only after all parameter sets.
        val sqlBytes = sql.toByteArray(Charsets.UTF_8).size
        if (sqlBytes > 262144) {
            fail(
                ErrorCode.LIMIT_EXCEEDED,
                "SQL is $sqlBytes bytes, over the 262144-byte limit.",
            )
        }
    }
}
