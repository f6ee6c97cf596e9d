package com.quameren.desktop.dashboard

/**
 * The issues found while validating a dashboard. [hasNoRejections] is true
 * when no issue is a rejection.
 *
 * [getUnknownClassNames] returns, sorted, the class names reported by
 * "unknown-class" warnings.
 */
data class DashboardValidationResult(
    val issues: List<DashboardValidationIssue>,
) {
    /**
     * An empty issue list counts as having no rejections.
     */
    fun hasNoRejections(): Boolean = issues.none { it.tier == ValidationSeverity.REJECTION }

    fun getRejections() = issues.filter { it.tier == ValidationSeverity.REJECTION }

    fun getWarnings() = issues.filter { it.tier == ValidationSeverity.WARNING }

    /**
     * Depends on the exact message prefix; a message without it is kept whole. Duplicate names
     * collapse in the sorted set.
     */
    fun getUnknownClassNames(): Set<String> =
        getWarnings()
            .filter { it.rule == "unknown-class" }
            .map { it.message.removePrefix("Unknown dashboard class: ") }
            .toSortedSet()
}
