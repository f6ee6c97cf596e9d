/*
 * Evaluates a Route of ordered paths against a caller-supplied source view and selects the first
 * path whose predicate matches. If none matches, it falls back to the single predicate-less final
 * path. evaluateRoute first runs validateRoute, which checks limits, Otherwise placement and each
 * clause. It then walks the paths, calling evaluateClauses, which looks up each clause's operand
 * in the source, runs evaluateClause and short-circuits per ALL or ANY. No state survives between
 * calls, and the companion's operator sets drive both validation and allowedOperators.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.PredicateValueType
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.WorkflowControl
import java.time.LocalDate

/**
 * Pure executable Route evaluator.
 *
 * Caller-provided source views are the only runtime data source. Missing is kept
 * separate from known-null and known-empty.
 */
class RouteEvaluator2 {

    /**
     * Runs only the route and clause checks, returning null when the route is valid, so callers
     * can check a route without supplying any source view.
     */
    fun findFailure(route: WorkflowControl.Route): PathOutcome.Failed? = validateRoute(route)

    /**
     * Returns Failed for an invalid route or any clause failure; otherwise returns Selected with
     * the chosen path id, one PathEvaluation per path in route order, and the route's evaluator
     * version. With evaluateAllPaths true, predicate paths after the selection are still evaluated
     * and reported as ALSO_MATCHES or NOT_MATCHED, but the selection never changes.
     */
    fun evaluateRoute(
        route: WorkflowControl.Route,
        source: NormalizedRouteSourceView,
        evaluateAllPaths: Boolean = false,
    ): PathOutcome {
        validateRoute(route)?.let { return it }
        val evaluations = mutableListOf<PathEvaluation>()
        var selectedPathId: String? = null

        for (path in route.paths) {
            val predicate = path.predicate
            // A null predicate marks Otherwise, which validation places last. It is selected only
            // when no earlier path matched, and is otherwise reported as not evaluated even when
            // evaluateAllPaths is true.
            if (predicate == null) {
                if (selectedPathId == null) {
                    selectedPathId = path.id
                    evaluations += PathEvaluation(path.id, PathStatus.MATCHED_OTHERWISE)
                } else {
                    evaluations += PathEvaluation(path.id, PathStatus.NOT_EVALUATED_AFTER_SELECTION)
                }
                continue
            }
            if (selectedPathId != null && !evaluateAllPaths) {
                evaluations +=
                    PathEvaluation(path.id, PathStatus.NOT_EVALUATED_AFTER_SELECTION)
                continue
            }
            val group = evaluateClauses(predicate.clauses, predicate.combinator, source)
            // A clause failure aborts the whole route and discards the evaluations gathered so
            // far.
            group.failure?.let { return it }
            // evaluateClauses sets either failure or matches, so matches is non-null once failure
            // is known to be null.
            val matches = requireNotNull(group.matches)
            // The first matching path wins; a later match is only recorded, and only when
            // evaluateAllPaths keeps evaluation going.
            if (selectedPathId == null && matches) {
                selectedPathId = path.id
                evaluations += PathEvaluation(path.id, PathStatus.MATCHED, group.clauses)
            } else if (selectedPathId != null && matches) {
                evaluations += PathEvaluation(path.id, PathStatus.ALSO_MATCHES, group.clauses)
            } else {
                evaluations += PathEvaluation(path.id, PathStatus.NOT_MATCHED, group.clauses)
            }
        }

        // validateRoute guarantees an Otherwise path, so a path is always selected here.
        val selected = requireNotNull(selectedPathId) { "Validated Route must contain Otherwise" }
        return PathOutcome.Selected(selected, evaluations, route.evaluatorVersion)
    }

    /**
     * Checks run in a fixed order and the first failure is returned: version, path and clause
     * limits, Otherwise placement, non-empty predicates, then each clause.
     */
    private fun validateRoute(route: WorkflowControl.Route): PathOutcome.Failed? {
        if (route.evaluatorVersion != 1) {
            return failure(PredicateErrorCode.UNKNOWN_EVALUATOR_VERSION, "Evaluator version is not supported.")
        }
        // Otherwise is not counted, so a valid route can hold 15 predicate paths plus Otherwise.
        val predicatePaths = route.paths.count { it.predicate != null }
        if (predicatePaths > 15) {
            return failure(
                PredicateErrorCode.ROUTE_LIMIT_EXCEEDED,
                "Route has $predicatePaths predicate paths; maximum is 15.",
            )
        }
        route.paths.firstOrNull { it.clauseCount() > 16 }?.let {
            return failure(
                PredicateErrorCode.ROUTE_LIMIT_EXCEEDED,
                "Route path '${it.label}' has ${it.clauseCount()} clauses; maximum per path is 16.",
            )
        }
        // Per-path limits alone would allow 15 × 16 = 240 clauses, so this total cap of 128 is a
        // separate check.
        val total = route.paths.sumOf { it.clauseCount() }
        if (total > 128) {
            return failure(PredicateErrorCode.ROUTE_LIMIT_EXCEEDED, "Route has $total clauses in total; maximum per Route is 128.")
        }
        val otherwiseIndexes = route.paths.indices.filter { route.paths[it].predicate == null }
        if (otherwiseIndexes.isEmpty()) {
            return failure(PredicateErrorCode.OTHERWISE_MISSING, "Route needs an Otherwise path.")
        }
        // Fails when there is more than one Otherwise, or when it is not last; for paths [A,
        // Otherwise, B] the indexes are [1] while lastIndex is 2.
        if (otherwiseIndexes.size != 1 || otherwiseIndexes.single() != route.paths.lastIndex) {
            return failure(PredicateErrorCode.OTHERWISE_NOT_LAST, "Otherwise must be the final path.")
        }
        // With Otherwise proven last, dropping it leaves only predicate paths, so this catches
        // predicates whose clause list is empty.
        route.paths.dropLast(1).firstOrNull { it.predicate?.clauses.isNullOrEmpty() }?.let {
            return failure(PredicateErrorCode.EMPTY_PREDICATE, "Every named path needs at least one rule.")
        }
        // The sequence is lazy, so clauses are checked in path order and checking stops at the
        // first invalid clause.
        route.paths.asSequence().flatMap { it.clausesOf() }.forEach { clause ->
            validateClause(clause)?.let { return it }
        }
        return null
    }

    /**
     * Otherwise paths count as zero clauses toward the limits.
     */
    private fun RoutePath.clauseCount(): Int = predicate?.clauses?.size ?: 0

    private fun RoutePath.clausesOf(): Sequence<PredicateClause> =
        (predicate?.clauses ?: emptyList()).asSequence()

    /**
     * Evaluates clauses in list order and records a status for every clause, including those
     * skipped after the group result is decided.
     */
    private fun evaluateClauses(
        clauses: List<PredicateClause>,
        combinator: PredicateCombinator,
        source: NormalizedRouteSourceView,
    ): GroupResult {
        val evaluations = mutableListOf<ClauseEvaluation>()
        // Null means the result is still undecided; false is set by the first failing ALL clause,
        // true by the first matching ANY clause.
        var shortCircuited: Boolean? = null
        for (clause in clauses) {
            if (shortCircuited != null) {
                evaluations += ClauseEvaluation(clause.id, ClauseStatus.NOT_EVALUATED_SHORT_CIRCUIT)
                continue
            }
            // An absent key becomes Missing, which operators treat differently from a known Null
            // or an empty text.
            val actual = when (val operand = clause.operand) {
                is PredicateOperand.ContractField -> source.contractFields[operand.jsonPointer]
                    ?: OptionalValue.Missing
                is PredicateOperand.ArtifactFact -> source.facts[operand.fact] ?: OptionalValue.Missing
            }
            val result = evaluateClause(clause, actual)
            result.failure?.let { return GroupResult(failure = it) }
            val matches = requireNotNull(result.matches)
            evaluations += ClauseEvaluation(
                clause.id,
                if (matches) ClauseStatus.MATCHED else ClauseStatus.NOT_MATCHED,
                actual,
            )
            // Example: ANY over [no, yes, third] leaves null after the first clause and true after
            // the second. The third clause is then recorded as NOT_EVALUATED_SHORT_CIRCUIT.
            shortCircuited =
                when {
                    combinator == PredicateCombinator.ALL && !matches -> false
                    combinator == PredicateCombinator.ANY && matches -> true
                    else -> null
                }
        }
        // Without a short circuit, ALL means every clause matched, giving true, and ANY means none
        // matched, giving false.
        return GroupResult(shortCircuited ?: (combinator == PredicateCombinator.ALL), evaluations)
    }

    /** Validates one clause and then compares it against the actual value. */
    private fun evaluateClause(clause: PredicateClause, actual: OptionalValue): ClauseResult {
        // The same checks validateRoute applies run again here, and a failure is returned instead
        // of a match result.
        validateClause(clause)?.let { return ClauseResult(failure = it) }
        return when (clause.operator) {
            // Existence only separates Missing from everything else, so a known Null value counts
            // as existing.
            PredicateOperator.EXISTS -> ClauseResult(matches = actual !is OptionalValue.Missing)
            PredicateOperator.DOES_NOT_EXIST -> ClauseResult(matches = actual is OptionalValue.Missing)
            // IS_NOT_NULL needs Present, so a Missing value matches neither IS_NULL nor
            // IS_NOT_NULL.
            PredicateOperator.IS_NULL -> ClauseResult(matches = actual is OptionalValue.Null)
            PredicateOperator.IS_NOT_NULL -> ClauseResult(matches = actual is OptionalValue.Present)
            // Only a present value equal to an empty TextValue matches; Missing and Null give
            // false.
            PredicateOperator.IS_EMPTY -> ClauseResult(
                matches = actual.scalarOrNull() == ScalarValue.TextValue(""),
            )
            PredicateOperator.IS_NOT_EMPTY -> ClauseResult(
                matches = actual.scalarOrNull()?.let {
                    it is ScalarValue.TextValue && it.value.isNotEmpty()
                } == true,
            )
            else -> {
                // Comparisons never match Missing or Null, so NOT_EQUALS is also false for them.
                // validateClause guarantees that expected is set for non-unary operators.
                val present = actual as? OptionalValue.Present ?: return ClauseResult(matches = false)
                ClauseResult(matches = compareValues(present.value, requireNotNull(clause.expected), clause))
            }
        }
    }

    private fun OptionalValue.scalarOrNull(): ScalarValue? = (this as? OptionalValue.Present)?.value

    /**
     * The operand's type comes from valueTypeOf, and any literal must have that same type.
     */
    private fun validateClause(clause: PredicateClause): PathOutcome.Failed? {
        val type = valueTypeOf(clause.operand)
        if (clause.operator !in allowedOperators(clause.operand)) {
            return failure(PredicateErrorCode.OPERATOR_NOT_SUPPORTED, "Operator is not supported for this field or fact.")
        }
        // Unary operators must have no literal and all others must have one; a mismatch in either
        // direction fails here.
        if ((clause.operator in UNARY_OPERATORS) != (clause.expected == null)) {
            return failure(
                PredicateErrorCode.LITERAL_INVALID,
                if (clause.operator in UNARY_OPERATORS) {
                    "Unary operator cannot have a value."
                } else {
                    "Comparison operator needs a value."
                },
            )
        }
        if (clause.expected != null && literalTypeOf(clause.expected) != type) {
            return failure(PredicateErrorCode.OPERAND_TYPE_MISMATCH, "Rule value type does not match its field or fact.")
        }
        // Text options apply only to equality and substring tests; GREATER_THAN or IS_EMPTY with
        // text options fails.
        if (clause.textOptions != null && clause.operator !in TEXT_MATCH_OPERATORS) {
            return failure(PredicateErrorCode.LITERAL_INVALID, "Case matching is available only for text comparisons.")
        }
        val fact = (clause.operand as? PredicateOperand.ArtifactFact)?.fact
        // KIND and FORMAT_ID reject an explicit case-insensitive option; no options or matchCase
        // true passes.
        if (clause.textOptions?.matchCase == false && fact in CASE_SENSITIVE_FACTS) {
            return failure(PredicateErrorCode.LITERAL_INVALID, "This artifact fact uses exact case-sensitive comparison.")
        }
        if (fact in SIZE_FACTS) {
            val decimal = (clause.expected as? PredicateLiteral.Decimal)?.canonical?.toBigDecimal()
            // Trailing zeros are stripped before the scale test, so "3.0" becomes 3 and passes,
            // "100" passes, "2.5" fails on scale, and "-1" fails on sign.
            if (decimal != null && (decimal.signum() < 0 || decimal.stripTrailingZeros().scale() > 0)) {
                return failure(PredicateErrorCode.LITERAL_INVALID, "Count and size values must be non-negative whole numbers.")
            }
        }
        (clause.expected as? PredicateLiteral.Text)?.let {
            // The limit counts UTF-8 bytes, not characters, so 1,024 two-byte characters already
            // reach 2,048.
            val size = it.value.toByteArray(Charsets.UTF_8).size
            if (size > 2_048) {
                return failure(PredicateErrorCode.ROUTE_LIMIT_EXCEEDED, "Text literal is $size bytes; maximum is 2048 bytes.")
            }
        }
        return null
    }

    /**
     * Dispatches on the pair of actual and expected types; a mismatched pair yields false rather
     * than a failure.
     */
    private fun compareValues(
        actual: ScalarValue,
        expected: PredicateLiteral,
        clause: PredicateClause,
    ): Boolean = when {
        actual is ScalarValue.TextValue && expected is PredicateLiteral.Text -> {
            val fact = (clause.operand as? PredicateOperand.ArtifactFact)?.fact
            // Extension comparison is always case-insensitive; text options do not apply.
            val matchCase = if (fact == ArtifactFactKind.EXTENSION) false else clause.textOptions?.matchCase ?: true
            val actualText = actual.value
            val expectedText = expected.value
            when (clause.operator) {
                PredicateOperator.EQUALS -> actualText.equals(expectedText, ignoreCase = !matchCase)
                PredicateOperator.NOT_EQUALS -> !actualText.equals(expectedText, ignoreCase = !matchCase)
                PredicateOperator.CONTAINS -> actualText.contains(expectedText, ignoreCase = !matchCase)
                PredicateOperator.STARTS_WITH -> actualText.startsWith(expectedText, ignoreCase = !matchCase)
                PredicateOperator.ENDS_WITH -> actualText.endsWith(expectedText, ignoreCase = !matchCase)
                else -> false
            }
        }
        // BigDecimal compareTo ignores scale, so an actual 1.0 equals an expected 1.
        actual is ScalarValue.DecimalValue && expected is PredicateLiteral.Decimal ->
            matchesOrdering(actual.value.compareTo(expected.canonical.toBigDecimal()), clause.operator)
        actual is ScalarValue.BooleanValue && expected is PredicateLiteral.BooleanValue ->
            when (clause.operator) {
                PredicateOperator.EQUALS -> actual.value == expected.value
                PredicateOperator.NOT_EQUALS -> actual.value != expected.value
                else -> false
            }
        // The literal is parsed as an ISO local date on each comparison.
        actual is ScalarValue.DateValue && expected is PredicateLiteral.DateValue ->
            matchesOrdering(actual.value.compareTo(LocalDate.parse(expected.isoDate)), clause.operator)
        actual is ScalarValue.DateTimeValue && expected is PredicateLiteral.DateTime ->
            matchesOrdering(actual.value.compareTo(java.time.Instant.parse(expected.iso8601)), clause.operator)
        else -> false
    }

    /**
     * Translates a compareTo sign into the operator's result; numeric and date operator names
     * share the same sign tests, and any other operator gives false.
     */
    private fun matchesOrdering(comparison: Int, operator: PredicateOperator): Boolean = when (operator) {
        PredicateOperator.EQUALS -> comparison == 0
        PredicateOperator.NOT_EQUALS -> comparison != 0
        PredicateOperator.GREATER_THAN, PredicateOperator.AFTER -> comparison > 0
        PredicateOperator.GREATER_OR_EQUAL, PredicateOperator.ON_OR_AFTER -> comparison >= 0
        PredicateOperator.LESS_THAN, PredicateOperator.BEFORE -> comparison < 0
        PredicateOperator.LESS_OR_EQUAL, PredicateOperator.ON_OR_BEFORE -> comparison <= 0
        else -> false
    }

    /**
     * Artifact facts other than COUNT and SIZE_BYTES are typed as text, including the EXISTS fact.
     */
    private fun valueTypeOf(operand: PredicateOperand): PredicateValueType = when (operand) {
        is PredicateOperand.ContractField -> operand.valueType
        is PredicateOperand.ArtifactFact -> when (operand.fact) {
            ArtifactFactKind.COUNT, ArtifactFactKind.SIZE_BYTES -> PredicateValueType.DECIMAL
            else -> PredicateValueType.TEXT
        }
    }

    private fun literalTypeOf(literal: PredicateLiteral): PredicateValueType = when (literal) {
        is PredicateLiteral.Text -> PredicateValueType.TEXT
        is PredicateLiteral.Decimal -> PredicateValueType.DECIMAL
        is PredicateLiteral.BooleanValue -> PredicateValueType.BOOLEAN
        is PredicateLiteral.DateValue -> PredicateValueType.DATE
        is PredicateLiteral.DateTime -> PredicateValueType.DATE_TIME
    }

    /** Operators allowed for the given field or fact. */
    fun allowedOperators(operand: PredicateOperand): Set<PredicateOperator> = when (operand) {
        is PredicateOperand.ArtifactFact -> when (operand.fact) {
            // Both EXISTS-fact operators are unary, so such clauses never take a literal.
            ArtifactFactKind.EXISTS -> setOf(PredicateOperator.EXISTS, PredicateOperator.DOES_NOT_EXIST)
            ArtifactFactKind.COUNT, ArtifactFactKind.SIZE_BYTES -> ORDERED_NUMERIC_OPERATORS
            ArtifactFactKind.KIND, ArtifactFactKind.FORMAT_ID -> EQUALITY_OPERATORS
            ArtifactFactKind.EXTENSION, ArtifactFactKind.NAME -> STRING_OPERATORS
        }
        is PredicateOperand.ContractField -> when (operand.valueType) {
            // Contract fields also accept nullness and existence tests; artifact facts other than
            // EXISTS accept neither.
            PredicateValueType.TEXT -> STRING_OPERATORS + NULLNESS_OPERATORS + EXISTENCE_OPERATORS
            PredicateValueType.DECIMAL -> ORDERED_NUMERIC_OPERATORS + NULLNESS_OPERATORS + EXISTENCE_OPERATORS
            PredicateValueType.BOOLEAN -> EQUALITY_OPERATORS + NULLNESS_OPERATORS + EXISTENCE_OPERATORS
            PredicateValueType.DATE,
            PredicateValueType.DATE_TIME -> ORDERED_DATE_OPERATORS + NULLNESS_OPERATORS + EXISTENCE_OPERATORS
        }
    }

    private fun failure(code: PredicateErrorCode, message: String): PathOutcome.Failed =
        PathOutcome.Failed(code, message)

    /**
     * Code in this class sets exactly one of matches or failure.
     */
    private data class ClauseResult(val matches: Boolean? = null, val failure: PathOutcome.Failed? = null)
    private data class GroupResult(
        val matches: Boolean? = null,
        val clauses: List<ClauseEvaluation> = emptyList(),
        val failure: PathOutcome.Failed? = null,
    )

    /**
     * STRING_OPERATORS includes the emptiness tests, while TEXT_MATCH_OPERATORS leaves them out,
     * which is why text options are rejected for IS_EMPTY.
     */
    private companion object {
        @JvmField
        val EQUALITY_OPERATORS = setOf(PredicateOperator.EQUALS, PredicateOperator.NOT_EQUALS)
        @JvmField
        val EXISTENCE_OPERATORS = setOf(PredicateOperator.EXISTS, PredicateOperator.DOES_NOT_EXIST)
        @JvmField
        val NULLNESS_OPERATORS = setOf(PredicateOperator.IS_NULL, PredicateOperator.IS_NOT_NULL)
        @JvmField
        val STRING_OPERATORS = EQUALITY_OPERATORS + setOf(
            PredicateOperator.CONTAINS,
            PredicateOperator.STARTS_WITH,
            PredicateOperator.ENDS_WITH,
            PredicateOperator.IS_EMPTY,
            PredicateOperator.IS_NOT_EMPTY,
        )
        @JvmField
        val TEXT_MATCH_OPERATORS = EQUALITY_OPERATORS + setOf(
            PredicateOperator.CONTAINS,
            PredicateOperator.STARTS_WITH,
            PredicateOperator.ENDS_WITH,
        )
        @JvmField
        val CASE_SENSITIVE_FACTS = setOf(ArtifactFactKind.KIND, ArtifactFactKind.FORMAT_ID)
        @JvmField
        val SIZE_FACTS = setOf(ArtifactFactKind.COUNT, ArtifactFactKind.SIZE_BYTES)
        @JvmField
        val ORDERED_NUMERIC_OPERATORS = EQUALITY_OPERATORS +
            setOf(
                PredicateOperator.GREATER_THAN,
                PredicateOperator.GREATER_OR_EQUAL,
                PredicateOperator.LESS_THAN,
                PredicateOperator.LESS_OR_EQUAL,
            )
        @JvmField
        val ORDERED_DATE_OPERATORS = EQUALITY_OPERATORS +
            setOf(
                PredicateOperator.AFTER,
                PredicateOperator.ON_OR_AFTER,
                PredicateOperator.BEFORE,
                PredicateOperator.ON_OR_BEFORE,
            )
        // Every operator listed here takes no literal, as enforced in validateClause.
        @JvmField
        val UNARY_OPERATORS = setOf(
            PredicateOperator.EXISTS,
            PredicateOperator.DOES_NOT_EXIST,
            PredicateOperator.IS_NULL,
            PredicateOperator.IS_NOT_NULL,
            PredicateOperator.IS_EMPTY,
            PredicateOperator.IS_NOT_EMPTY,
        )
    }
}
