/*
 * Maps run sources, run statuses and failures to string codes. runSourceLabel covers each
 * RunSource value with a fixed label, runStatusCode renames three statuses, and failureCode sorts
 * exceptions into two codes.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RunSource

internal object RunStatusCodes {
    fun runSourceLabel(source: RunSource): String =
        when (source) {
            RunSource.MANUAL_UI -> "builder"
            RunSource.DASHBOARD -> "dashboard"
            RunSource.IPEK_AI -> "ipek_ai"
            RunSource.EXTERNAL_MCP -> "mcp"
            RunSource.AUTOMATION_RUN_NOW -> "automation_run_now"
            RunSource.WORKER_TEST -> "worker_test"
            RunSource.SCHEDULE -> "schedule"
            RunSource.ITEM_REDRIVE -> "item_redrive"
            RunSource.OTHER -> "other"
        }

    /**
     * Statuses other than the three listed fall back to their enum name, so renaming such a
     * constant changes its code.
     */
    fun runStatusCode(status: CoordinatedRunStatus): String =
        when (status) {
            CoordinatedRunStatus.CANCELLED -> "CANCELLED"
            CoordinatedRunStatus.TIMED_OUT -> "RUN_TIMEOUT"
            CoordinatedRunStatus.HUNG -> "RUN_HUNG"
            else -> status.name
        }

    /**
     * Anything that is not a DetailedBuilderException gives RUN_FAILED. A detail that starts with
     * ROUTE_SOURCE or SOURCE_, or equals one of the two contract codes, gives
     * ROUTE_SOURCE_UNAVAILABLE. For example, "SOURCE_MISSING" maps to ROUTE_SOURCE_UNAVAILABLE,
     * while "TIMEOUT" maps to RUN_FAILED.
     */
    fun failureCode(e: Throwable): String {
        val detailed = e as? DetailedBuilderException ?: return "RUN_FAILED"
        if (detailed.detail.startsWith("ROUTE_SOURCE") || detailed.detail.startsWith("SOURCE_")) {
            return "ROUTE_SOURCE_UNAVAILABLE"
        }
        if (detailed.detail in
            setOf(
                "INVALID_CONTRACT",
                "INVALID_STRUCTURED_CONTRACT",
            )
        ) {
            return "ROUTE_SOURCE_UNAVAILABLE"
        }
        return "RUN_FAILED"
    }
}
