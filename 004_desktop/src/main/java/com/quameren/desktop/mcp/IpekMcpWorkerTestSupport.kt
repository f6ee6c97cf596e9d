/*
 * Turns JSON tool arguments into calls on a worker test runner and a fixture store, and turns
 * their reports back into result objects. Each tool method checks its required arguments first and
 * returns a failure result with an error code instead of throwing. Staging exceptions raised while
 * loading fixtures, parsing arguments or deleting are caught and mapped the same way. test_worker
 * merges a named fixture's stored case with the caller's parameters before running. Summaries take
 * their schema and package hashes from the report when present and from the injected providers
 * otherwise.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.usecases.workertest.WorkerTestArtifactSummary
import com.quameren.desktop.domain.usecases.workertest.WorkerTestItemSimulation
import com.quameren.desktop.domain.usecases.workertest.WorkerTestReport
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRequest
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner
import com.quameren.desktop.domain.usecases.workertest.WorkerTestStagingException
import com.quameren.desktop.domain.usecases.workertest.WorkerTestStatus
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses the optional `simulateItem` argument into an item simulation
 * request; null when the argument is absent or not an object. Throws when
 * it lacks a non-blank `iteratedInputPortId`.
 */
internal fun JsonObject.simulateItemArg(): WorkerTestItemSimulation? {
    // A value that is not an object, such as a string or true, is treated like an absent argument
    // and yields null instead of an error.
    val simulate = this["simulateItem"] as? JsonObject ?: return null
    // A missing key, JSON null or blank string all end in the invalid_arguments staging exception.
    // A nested object or array makes jsonPrimitive throw IllegalArgumentException instead.
    val iteratedInputPortId =
        simulate["iteratedInputPortId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw WorkerTestStagingException(
                "simulateItem needs iteratedInputPortId: the input port whose artifacts would become items.",
                code = "invalid_arguments",
            )
    // itemIndex defaults to 0 and attempt to 1. A value that does not parse as an Int, such as
    // 2.5, also gets the default because intOrNull returns null.
    val itemIndex = simulate["itemIndex"]?.jsonPrimitive?.intOrNull ?: 0
    // count has no default: when absent or not an Int it stays null and is passed on as
    // totalItems.
    val totalItems = simulate["count"]?.jsonPrimitive?.intOrNull
    val attempt = simulate["attempt"]?.jsonPrimitive?.intOrNull ?: 1
    return WorkerTestItemSimulation(iteratedInputPortId, itemIndex, totalItems, attempt)
}

/**
 * The worker test tools (test_worker, get_worker_tests, stop_worker_test, delete_worker_fixture)
 * over [WorkerTestRunner] and [FixtureStore]. Each test records the source revision, schema hash and
 * package hash of what it ran, so a later read can tell whether the worker changed since.
 */
class IpekMcpWorkerTestSupport(
    private val workerTestRunner: WorkerTestRunner,
    private val fixtureStore: FixtureStore,
    private val schemaHashProvider: (workerId: String, nodeId: String?, historicalSchemaHash: String?) -> String?,
    private val sourceRevisionProvider: (workerId: String) -> String?,
    private val packageHashProvider: (workerId: String) -> String?,
    private val analyticsTracker: AnalyticsTracker = NoopAnalytics,
) {
    /**
     * Requires workerId and an explicit confirmTest of true. An optional versionNumber selects a
     * versioned runtime id. An optional fixtureName supplies the stored case. Returns ok only for
     * a succeeded run.
     */
    internal suspend fun testWorker(arguments: JsonObject, agentSurface: String): IpekMcpWorkerSourceResult {
        val workerId = arguments.text("workerId")
            ?: return failure("test_worker requires workerId.", "invalid_arguments")
        // Missing, false or non-boolean confirmTest returns confirmation_required before any
        // fixture is loaded or the runner is called.
        if ((arguments["confirmTest"] as? JsonPrimitive)?.booleanOrNull != true) {
            return failure("test_worker runs the worker with full access; pass confirmTest=true.", "confirmation_required")
        }
        val version = (arguments["versionNumber"] as? JsonPrimitive)?.intOrNull
        // Example: with versionNumber 3, the runtime id is built from the base id of workerId and
        // 3. Without it, workerId is used as given, so an id that already names a version keeps
        // that version.
        val runtimeId = when {
            version != null -> WorkerVersionKey.runtimeId(WorkerVersionKey.basePluginId(workerId), version)
            else -> workerId
        }
        // Fixtures, source revisions, analytics and summaries are all keyed by this base plugin
        // id, whatever version was requested.
        val pluginId = WorkerVersionKey.basePluginId(runtimeId)
        // A missing or non-object parameters value becomes an empty map. Each value is flattened
        // with toPlainValue.
        val parameters = (arguments["parameters"] as? JsonObject).orEmpty().mapValues { (_, value) -> value.toPlainValue() }
        val report = try {
            // A named fixture supplies its stored inputs, parameters, policy and assertions; given
            // parameters override the fixture's.
            val fixture = arguments.text("fixtureName")?.let { name ->
                fixtureStore.loadFixture(pluginId, name, sourceRevisionProvider(pluginId), null)
            }
            // Map plus lets given parameters win: fixture {a=1, b=2} plus given {b=5} sends {a=1,
            // b=5}. Without a fixture, inputs and assertions are empty and executionPolicy and
            // caseHash are null. simulateItemArg is evaluated while the request is built inside
            // the try, so its missing-port exception becomes a failure result.
            workerTestRunner.runTest(
                WorkerTestRequest(
                    runtimeWorkerTypeId = runtimeId,
                    parameters = fixture?.case?.parameters.orEmpty() + parameters,
                    inputs = fixture?.inputs.orEmpty(),
                    executionPolicy = fixture?.case?.executionPolicy,
                    assertions = fixture?.case?.assertions.orEmpty(),
                    fixtureCaseHash = fixture?.case?.caseHash,
                    label = arguments.text("label"),
                    fixtureName = arguments.text("fixtureName"),
                    sourceRevision = sourceRevisionProvider(pluginId),
                    fixtureRevision = fixtureStore.fixtureRevision(pluginId),
                    confirmTest = true,
                    startedBy = agentSurface,
                    simulateItem = arguments.simulateItemArg(),
                ),
            )
        } catch (e: WorkerTestStagingException) {
            // The exception's code becomes errorCode. A null message falls back to the generic
            // text.
            return failure(e.message ?: "The worker test could not be staged.", e.code)
        }
        // Tracked for every run that returns a report, whatever its status. Only staging failures
        // skip it.
        analyticsTracker.track(AnalyticsEvent.WORKER_TEST_COMPLETED, mapOf(AnalyticsKey.WORKER_PLUGIN_ID to pluginId))
        val summary = report.toSummary(pluginId)
        // Any status other than SUCCEEDED gives ok=false, but the full summary and the report's
        // error code are still returned.
        return IpekMcpWorkerSourceResult(
            ok = report.status == WorkerTestStatus.SUCCEEDED,
            message = "Test ${report.testRunId} of $runtimeId: ${report.status}.",
            errorCode = report.errorCode,
            pluginId = pluginId,
            test = summary,
        )
    }

    /**
     * Returns every stored fixture plus at most 20 run summaries for the plugin, together with its
     * current fixture revision.
     */
    internal suspend fun getWorkerTests(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val pluginId = arguments.text("pluginId") ?: return failure("get_worker_tests requires pluginId.", "invalid_arguments")
        val fixtures = fixtureStore.listFixtures(pluginId).map { fixture ->
            IpekMcpWorkerTestFixtureSummary(fixture.name, fixture.savedAt, fixture.portCount, fixture.fileCount, fixture.sizeBytes, fixture.sourceRevision, fixture.schemaHash)
        }
        // take(20) keeps the first 20 reports in the order listReports returns them.
        val runs = workerTestRunner.listReports(pluginId).take(20).map { it.toSummary(pluginId) }
        // Always ok, even with nothing stored, for example "0 fixture(s), 0 recent test run(s) of
        // p."
        return IpekMcpWorkerSourceResult(
            ok = true,
            message = "${fixtures.size} fixture(s), ${runs.size} recent test run(s) of $pluginId.",
            pluginId = pluginId,
            tests = IpekMcpWorkerTestsSummary(
                pluginId = pluginId,
                fixtureRevision = fixtureStore.fixtureRevision(pluginId),
                fixtures = fixtures,
                recentRuns = runs,
            ),
        )
    }

    /**
     * The reply is ok whenever testRunId is present. It does not depend on whether the id matched
     * a test.
     */
    internal suspend fun stopWorkerTest(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val testRunId = arguments.text("testRunId") ?: return failure("stop_worker_test requires testRunId.", "invalid_arguments")
        workerTestRunner.cancelTest(testRunId)
        return IpekMcpWorkerSourceResult(ok = true, message = "Asked test $testRunId to stop.")
    }

    internal suspend fun deleteWorkerFixture(arguments: JsonObject): IpekMcpWorkerSourceResult {
        val pluginId = arguments.text("pluginId") ?: return failure("delete_worker_fixture requires pluginId.", "invalid_arguments")
        val fixtureName = arguments.text("fixtureName") ?: return failure("delete_worker_fixture requires fixtureName.", "invalid_arguments")
        val deleted = try {
            // expectedFixtureRevision is optional and passed through as null when missing or
            // blank. A staging exception from the store becomes a failure with its own code.
            fixtureStore.deleteFixture(pluginId, fixtureName, arguments.text("expectedFixtureRevision"))
        } catch (e: WorkerTestStagingException) {
            return failure(e.message ?: "The fixture was not deleted.", e.code)
        }
        // A false return from the store is reported as fixture_not_found.
        return if (deleted) {
            IpekMcpWorkerSourceResult(ok = true, message = "Deleted fixture '$fixtureName' of $pluginId.", pluginId = pluginId)
        } else {
            failure("No fixture '$fixtureName' for $pluginId.", "fixture_not_found")
        }
    }

    /**
     * Maps a report into the MCP summary. Statuses become enum names. Debug artifacts are listed
     * with kind FILE. A missing schema hash is asked of schemaHashProvider with the runtime id and
     * null node and historical hash. A missing package hash is asked of packageHashProvider with
     * the base plugin id.
     */
    private fun WorkerTestReport.toSummary(pluginId: String) = IpekMcpWorkerTestSummary(
        testRunId = testRunId,
        pluginId = pluginId,
        runtimeWorkerTypeId = runtimeWorkerTypeId,
        versionNumber = versionNumber,
        status = status.name,
        executionStatus = executionStatus.name,
        durationMs = durationMs,
        runPath = runPath,
        message = message,
        errorCode = errorCode,
        error = error,
        fixtureName = fixtureName,
        fixtureRevision = fixtureRevision,
        sourceRevision = sourceRevision,
        schemaHash = schemaHash ?: schemaHashProvider(runtimeWorkerTypeId, null, null),
        packageSha256 = packageSha256 ?: packageHashProvider(pluginId),
        resolvedInputs = resolvedInputs.map { IpekMcpWorkerTestPort(it.portId, it.label, it.requested, it.resolved, substitution = it.substitution, artifacts = it.artifacts) },
        inputIssues = inputIssues.map { IpekMcpWorkerTestIssue(it.code, it.portId, it.message) },
        parameterIssues = parameterIssues.map { IpekMcpWorkerTestParameterIssue(it.name, it.code, it.message, it.fatal) },
        outputs = outputs.map { IpekMcpWorkerTestPort(it.portId, it.label, artifactCount = it.artifactCount, artifacts = it.artifacts) },
        outputIssues = outputIssues.map { IpekMcpWorkerTestIssue(it.code, it.portId, it.message) },
        partialSuccess = partialSuccess?.let { IpekMcpWorkerTestPartial(it.filesSucceeded, it.filesFailed) },
        assertions = assertions,
        datastoreIsolation = datastoreIsolation?.let { IpekMcpWorkerTestDatastore(it.available, it.kind, it.sha256, it.runRelativePath, it.sizeBytes, it.sourceDataRevision) },
        debugArtifacts = debugArtifacts.map { WorkerTestArtifactSummary(it.runRelativePath, ArtifactKind.FILE, sizeBytes = it.sizeBytes) },
        logCount = logCount,
        logTail = logTail,
    )

    /**
     * Failure results carry only ok=false, the message and the error code, with no plugin id or
     * summary.
     */
    private fun failure(message: String, code: String) = IpekMcpWorkerSourceResult(ok = false, message = message, errorCode = code)

    /**
     * JSON null, blank strings and non-primitive values all read as null, so callers treat "" and
     * "  " like a missing key.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Example: "5" stays the String "5" because isString is checked first. 5 becomes Long 5, 2.5
     * becomes Double 2.5, true becomes Boolean true, and JSON null becomes null. Objects and
     * arrays become their JSON text.
     */
    private fun JsonElement.toPlainValue(): Any? = when (this) {
        is JsonPrimitive -> when {
            isString -> content
            booleanOrNull != null -> booleanOrNull
            longOrNull != null -> longOrNull
            else -> doubleOrNull
        }
        else -> toString()
    }
}
