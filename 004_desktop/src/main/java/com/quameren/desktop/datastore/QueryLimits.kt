package com.quameren.desktop.datastore

/**
 * Resource limits applied to a query.
 *
 * Each preset clamps the caller's requested [maxRows] to its own [maxRowsHard] ceiling.
 */
data class QueryLimits(
    val maxRows: Int,
    /** Hard ceiling applied regardless of what the caller asks for. */
    val maxRowsHard: Int,
    /** Total bytes returned to the caller. */
    val maxReturnedBytes: Long,
    /** Per-cell byte cap. */
    val maxCellBytes: Long,
    val maxSqlLengthBytes: Int,
    val maxBindParameters: Int,
    val statementTimeoutSeconds: Int,
) {
    /**
     * Each preset only caps maxRows from above. coerceAtMost leaves smaller values unchanged, so
     * zero or negative requests pass through as given. For example, standard(80_000) gives maxRows
     * 50_000, while standard(-1) keeps -1. preview and lookup have no default, so callers must
     * always pass a row count. defaults() takes no argument and sets maxRows equal to maxRowsHard.
     * Per-cell caps are 1 MiB (1_048_576) or 256 KiB (262_144), and each is always below its
     * preset's maxReturnedBytes.
     */
    companion object {
        /**
         * Standard interactive query. [maxRows] defaults to 10000 and is clamped to 50000.
         */
        fun standard(maxRows: Int = 10_000): QueryLimits = QueryLimits(
            maxRows = maxRows.coerceAtMost(50_000),
            maxRowsHard = 50_000,
            maxReturnedBytes = 33_554_432L, // 32 MiB
            maxCellBytes = 1_048_576L,
            maxSqlLengthBytes = 262_144,
            maxBindParameters = 10_000,
            statementTimeoutSeconds = 60,
        )

        /**
         * Bulk table export: the largest row ceiling and the longest statement timeout.
         */
        fun bulkExport(maxRows: Int = 250_000): QueryLimits = QueryLimits(
            maxRows = maxRows.coerceAtMost(250_000),
            maxRowsHard = 250_000,
            maxReturnedBytes = 67_108_864L, // 64 MiB
            maxCellBytes = 1_048_576L,
            maxSqlLengthBytes = 262_144,
            maxBindParameters = 10_000,
            statementTimeoutSeconds = 120,
        )

        /**
         * Preview: a small, bounded result with a short statement timeout.
         */
        fun preview(maxRows: Int): QueryLimits = QueryLimits(
            maxRows = maxRows.coerceAtMost(2_000),
            maxRowsHard = 2_000,
            maxReturnedBytes = 4_194_304L, // 4 MiB
            maxCellBytes = 262_144L,
            maxSqlLengthBytes = 131_072,
            maxBindParameters = 2_000,
            statementTimeoutSeconds = 10,
        )

        /**
         * Lookup: returns at most 500 rows.
         */
        fun lookup(maxRows: Int): QueryLimits = QueryLimits(
            maxRows = maxRows.coerceAtMost(500),
            maxRowsHard = 500,
            maxReturnedBytes = 4_194_304L, // 4 MiB
            maxCellBytes = 262_144L,
            maxSqlLengthBytes = 262_144,
            maxBindParameters = 10_000,
            statementTimeoutSeconds = 30,
        )

        /**
         * Fixed default limits, without a caller-supplied row count.
         */
        fun defaults(): QueryLimits = QueryLimits(
            maxRows = 10_000,
            maxRowsHard = 10_000,
            maxReturnedBytes = 8_388_608L, // 8 MiB
            maxCellBytes = 1_048_576L,
            maxSqlLengthBytes = 131_072,
            maxBindParameters = 2_000,
            statementTimeoutSeconds = 5,
        )

        /** Sample request: [maxRows] defaults to 1000 and is clamped to 5000. */
        fun sample(maxRows: Int = 1_000): QueryLimits = QueryLimits(
            maxRows = maxRows.coerceAtMost(5_000),
            maxRowsHard = 5_000,
            maxReturnedBytes = 8_388_608L, // 8 MiB
            maxCellBytes = 262_144L,
            maxSqlLengthBytes = 131_072,
            maxBindParameters = 2_000,
            statementTimeoutSeconds = 5,
        )
    }
}
