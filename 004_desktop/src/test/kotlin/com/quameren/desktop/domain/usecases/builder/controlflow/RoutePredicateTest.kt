package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class RoutePredicateTest {
    private val root: File = Files.createTempDirectory("ipek-route").toFile()

    @AfterTest
    fun tearDown() {
        root.deleteRecursively()
    }

    private fun clause(id: String, fact: ArtifactFactKind, operator: PredicateOperator, expected: PredicateLiteral?) =
        PredicateClause(id, PredicateOperand.ArtifactFact(fact), operator, expected)

    private fun route(source: String, vararg paths: RoutePath) = WorkflowControl.Route(
        id = "route-1",
        name = "Route",
        decisionSource = RouteDecisionSource.ProjectPath(source, ArtifactKind.FILE),
        paths = paths.toList(),
        matchingJoinId = "join-1",
    )

    private val csvPath = RoutePath(
        "csv",
        "Spreadsheets",
        PredicateGroup(
            PredicateCombinator.ALL,
            listOf(clause("c1", ArtifactFactKind.EXTENSION, PredicateOperator.EQUALS, PredicateLiteral.Text("CSV"))),
        ),
    )
    private val largePath = RoutePath(
        "large",
        "Large files",
        PredicateGroup(
            PredicateCombinator.ANY,
            listOf(
                clause("c2", ArtifactFactKind.SIZE_BYTES, PredicateOperator.GREATER_THAN, PredicateLiteral.Decimal("100")),
                clause("c3", ArtifactFactKind.NAME, PredicateOperator.STARTS_WITH, PredicateLiteral.Text("big")),
            ),
        ),
    )
    private val otherwise = RoutePath("other", "Otherwise")

    /** Resolves the route's project file and evaluates its paths, as the runner does for one item. */
    private fun decide(route: WorkflowControl.Route): PathOutcome {
        val resolved = RouteEvaluator(RouteSourceResolver(root, emptyList())).evaluateRoute(route)
        assertIs<RouteOutcome.RouteReady>(resolved)
        return RouteEvaluator2().evaluateRoute(route, resolved.snapshot.toRecord())
    }

    @Test
    fun `an item goes down the first path whose predicate matches`() {
        File(root, "invoice.csv").writeText("a,b\n1,2\n")
        val outcome = decide(route("invoice.csv", csvPath, largePath, otherwise))
        assertIs<PathOutcome.Selected>(outcome)
        assertEquals("csv", outcome.selectedPathId)
        assertEquals(
            listOf(PathStatus.MATCHED, PathStatus.NOT_EVALUATED_AFTER_SELECTION, PathStatus.NOT_EVALUATED_AFTER_SELECTION),
            outcome.pathResults.map { it.status },
        )

        // The decision is recorded with the source identity, each path's status and clause previews.
        val route = route("invoice.csv", csvPath, largePath, otherwise)
        val ready = RouteEvaluator(RouteSourceResolver(root, emptyList())).evaluateRoute(route)
        assertIs<RouteOutcome.RouteReady>(ready)
        val record = RouteDecisionRecorder().createRecord(route, ready.snapshot, outcome, recordedAt = 42L)
        assertEquals("csv", record.selectedPathId)
        assertEquals("PROJECT_PATH", record.source.kind)
        assertEquals("project:invoice.csv", record.source.identity)
        assertEquals(RouteRevisions.revisionOf(route), record.routeRevision)
        val clause = record.pathEvaluations.first().clauses.single()
        assertEquals("fact:EXTENSION", clause.operand)
        assertEquals("csv", clause.actual?.prefix)
        assertEquals("CSV", clause.expected?.prefix)
    }

    @Test
    fun `ANY stops at its first match and an unmatched item falls to Otherwise`() {
        File(root, "big-notes.txt").writeText("short")
        val large = decide(route("big-notes.txt", csvPath, largePath, otherwise))
        assertIs<PathOutcome.Selected>(large)
        assertEquals("large", large.selectedPathId)
        val clauses = large.pathResults.single { it.pathId == "large" }.clauses
        assertEquals(listOf(ClauseStatus.NOT_MATCHED, ClauseStatus.MATCHED), clauses.map { it.status })

        File(root, "notes.txt").writeText("short")
        val rest = decide(route("notes.txt", csvPath, largePath, otherwise))
        assertIs<PathOutcome.Selected>(rest)
        assertEquals("other", rest.selectedPathId)
        assertEquals(PathStatus.MATCHED_OTHERWISE, rest.pathResults.last().status)
    }

    @Test
    fun `invalid routes fail before any path is chosen`() {
        File(root, "a.csv").writeText("x")
        val noOtherwise = decide(route("a.csv", csvPath))
        assertIs<PathOutcome.Failed>(noOtherwise)
        assertEquals(PredicateErrorCode.OTHERWISE_MISSING, noOtherwise.code)

        val otherwiseFirst = decide(route("a.csv", otherwise, csvPath))
        assertIs<PathOutcome.Failed>(otherwiseFirst)
        assertEquals(PredicateErrorCode.OTHERWISE_NOT_LAST, otherwiseFirst.code)

        val wrongType = RoutePath(
            "bad",
            "Bad",
            PredicateGroup(
                PredicateCombinator.ALL,
                listOf(clause("c4", ArtifactFactKind.SIZE_BYTES, PredicateOperator.GREATER_THAN, PredicateLiteral.Text("big"))),
            ),
        )
        val mismatch = decide(route("a.csv", wrongType, otherwise))
        assertIs<PathOutcome.Failed>(mismatch)
        assertEquals(PredicateErrorCode.OPERAND_TYPE_MISMATCH, mismatch.code)
    }

    @Test
    fun `sources outside the project or missing are not routed`() {
        val outside = RouteEvaluator(RouteSourceResolver(root, emptyList()))
            .evaluateRoute(route("../escape.csv", csvPath, otherwise))
        assertIs<RouteOutcome.RouteUnavailable>(outside)
        assertEquals("SOURCE_PATH_INVALID", outside.code)

        val missing = RouteEvaluator(RouteSourceResolver(root, emptyList()))
            .evaluateRoute(route("gone.csv", csvPath, otherwise))
        assertIs<RouteOutcome.RouteUnavailable>(missing)
        assertEquals("SOURCE_NOT_FOUND", missing.code)
    }
}
