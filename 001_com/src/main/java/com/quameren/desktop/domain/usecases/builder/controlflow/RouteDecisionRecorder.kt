/*
 * Turns a route's selected outcome into an audit record. createRecord indexes the route's clauses
 * and path labels by id, names the decision source kind, and copies the snapshot into a source
 * record. It then maps each path and clause result into records whose actual and expected values
 * become bounded previews. Each preview hashes the full value but keeps only a redacted,
 * byte-capped prefix.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.assistant.SecretRedactor
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.WorkflowControl
import java.security.MessageDigest

class RouteDecisionRecorder(
    private val sanitizer: SecretRedactor = SecretRedactor()
) {

    /**
     * The arguments are only read; the record's evaluatedAt is recordedAt, sourceNote is stored as
     * producerTerminalStatus, and sourceVersion as retryCount.
     */
    fun createRecord(
        route: WorkflowControl.Route,
        snapshot: RouteSourceSnapshot,
        outcome: PathOutcome.Selected,
        recordedAt: Long,
        sourceNote: String? = null,
        sourceVersion: Int = 0
    ): RouteDecisionRecord {
        // Paths without a predicate add no clauses; if two clauses share an id, associateBy keeps
        // the last one.
        val clauseById = route.paths.flatMap { it.predicate?.clauses.orEmpty() }.associateBy { it.id }
        // A path id with no entry here gets an empty label in its record; duplicate ids keep the
        // last label.
        val pathLabels = route.paths.associate { it.id to it.label }
        val revisionHash = RouteRevisions.revisionOf(route)
        // As a when expression with no else branch, this must cover every decision source subtype.
        val sourceKind = when (route.decisionSource) {
            is RouteDecisionSource.WorkerOutput -> "WORKER_OUTPUT"
            is RouteDecisionSource.PinnedArtifact -> "PINNED_ARTIFACT"
            is RouteDecisionSource.ProjectPath -> "PROJECT_PATH"
        }
        val source = RouteSourceRecord(
            kind = sourceKind,
            identity = snapshot.sourceIdentity,
            fingerprint = snapshot.sourceFingerprint,
            artifactCount = snapshot.artifactCount,
            producerTerminalStatus = sourceNote,
            retryCount = sourceVersion
        )
        // Path evaluations follow the order of outcome.pathResults, not route.paths, and clause
        // records follow each path result's clause order.
        return RouteDecisionRecord(
            evaluatorVersion = outcome.evaluatorVersion,
            routeId = route.id,
            routeLabel = route.name,
            routeRevision = revisionHash,
            evaluatedAt = recordedAt,
            source = source,
            pathEvaluations = outcome.pathResults.map { path ->
                PathEvaluationRecord(
                    pathId = path.pathId,
                    label = pathLabels[path.pathId].orEmpty(),
                    status = path.status.name,
                    clauses = path.clauses.map { clause ->
                        val clauseModel = clauseById[clause.clauseId]
                        // A clause id absent from the route leaves operand and operator empty and
                        // expected null. actual still comes from the evaluated
                        // value.
                        ClauseEvaluationRecord(
                            clauseId = clause.clauseId,
                            operand = clauseModel?.operand?.describe().orEmpty(),
                            operator = clauseModel?.operator?.name.orEmpty(),
                            status = clause.status.name,
                            actual = clause.actual?.describeOutcome()?.buildPreview(),
                            expected = clauseModel?.expected?.describeLiteral()?.buildPreview()
                        )
                    }
                )
            },
            selectedPathId = outcome.selectedPathId
        )
    }

    /**
     * A contract field operand joins contract id, version, schema hash, JSON pointer and value
     * type with colons, e.g. "field:c1:2:ab:/total:DECIMAL".
     */
    private fun PredicateOperand.describe(): String = when (this) {
        is PredicateOperand.ArtifactFact -> "fact:${fact.name}"
        is PredicateOperand.ContractField -> "field:$contractId:$contractVersion:$schemaHash:$jsonPointer:${valueType.name}"
    }

    private fun PredicateLiteral.describeLiteral(): String = when (this) {
        is PredicateLiteral.Text -> value
        is PredicateLiteral.Decimal -> canonical
        is PredicateLiteral.BooleanValue -> value.toString()
        is PredicateLiteral.DateValue -> isoDate
        is PredicateLiteral.DateTime -> iso8601
    }

    /**
     * Missing and Null get distinct markers so an absent value and an explicit null stay
     * distinguishable; decimals use plain notation, so 1E+3 is written as 1000.
     */
    private fun OptionalValue.describeOutcome(): String = when (this) {
        OptionalValue.Missing -> "<missing>"
        OptionalValue.Null -> "<null>"
        is OptionalValue.Present -> when (val value = value) {
            is ScalarValue.TextValue -> value.value
            is ScalarValue.DecimalValue -> value.value.toPlainString()
            is ScalarValue.BooleanValue -> value.value.toString()
            is ScalarValue.DateValue -> value.value.toString()
            is ScalarValue.DateTimeValue -> value.value.toString()
        }
    }

    /**
     * Builds a preview holding the full byte length, the SHA-256 of the value and a redacted
     * prefix of at most 256 UTF-8 bytes.
     */
    private fun String.buildPreview(): BoundedOperandPreview {
        // Length and digest come from the unredacted value, so the hash still identifies it while
        // only the prefix is redacted.
        val bytes = toByteArray(Charsets.UTF_8)
        val redactedBytes = sanitizer.redact(this).toByteArray(Charsets.UTF_8)
        // For example, a 300-byte redacted text keeps its first 256 bytes, while a 40-byte one is
        // kept whole.
        val prefixBytes = redactedBytes.copyOf(minOf(redactedBytes.size, 256))
        // A character cut by the byte limit decodes to U+FFFD and is dropped.
        val prefix = String(prefixBytes, Charsets.UTF_8).trimEnd('\uFFFD')
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return BoundedOperandPreview(
            length = bytes.size,
            sha256 = digest.joinToString("") { "%02x".format(it) },
            prefix = prefix
        )
    }

    companion object
}
