package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsEventFactory
import com.quameren.desktop.analytics.RouteOutcome
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RouteDecisionSummary
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.controlflow.ConditionEvaluator
import com.quameren.desktop.domain.usecases.builder.controlflow.ExecutionContext2
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecord
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecorder
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteEvaluation
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteSourceState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

internal class WorkflowRunner(
    private val runOutputs: WorkflowRunOutputGateway,
    private val orchestrationAttempts: WorkflowOrchestrationAttemptGateway,
    private val interactions: WorkflowWorkerInteractionGateway,
    private val runFiles: WorkflowRunFileGateway,
    private val orchestrationLifecycle: WorkflowOrchestrationLifecycleService,
    private val fileAccess: FileAccess,
    private val authenticationDiagnostics: AuthenticationDiagnosticsService,
    private val workerAssets: WorkerAssetRunProjectionService,
    private val diagnostics: FolderRunDiagnosticsService,
    private val inputResolver: WorkflowInputResolver,
    private val executionSupport: WorkflowExecutionSupport,
    private val enforcement: WorkflowEnforcementService,
    private val analytics: AnalyticsService,
    private val workerRuntimeAvailability: WorkerRuntimeAvailability,
    private val providerInfrastructureGateway: ProviderInfrastructureGateway = LocalProviderInfrastructureGateway(),
) {

    internal class RouteEvaluationCoroutine(
        private val workflow: Workflow,
        private val recorder: RouteDecisionRecorder,
        private val runner: WorkflowRunner,
        private val context: FolderExecutionContext,
        private val executionContext: ExecutionContext2,
        private val conditionEvaluator: ConditionEvaluator,
        private val store: WorkflowRunManifestStore,
    ) {
        /**
         * Resolves the route's source, evaluates it and returns a decision. Rule violations,
         * sources that are not ready, producer or execution failures, invalid contracts, timeouts
         * and other exceptions become blocked or failed decisions. Only cancellation escapes.
         */
        suspend fun evaluateRoute(routeId: String): ExecutionDecision {
            // The lookup runs before the try. An unknown routeId throws NoSuchElementException to
            // the caller rather than producing a Blocked decision.
            val route = workflow.controls
                .filterIsInstance<WorkflowControl.Route>()
                .first { it.id == routeId }

            return try {
                // Safety limits: 30 s for the source producer to become ready, 2 s for the evaluator.
                val sourceState = withTimeout(30_000L) {
                    // Each evaluation starts with an empty memory map, so nothing is shared
                    // between route evaluations.
                    executionContext.inspectRouteSource(memory = hashMapOf(), route = route)
                }
                when (sourceState) {
                    is RouteSourceState.Ready -> {
                        val evaluation = withTimeout(2_000L) {
                            conditionEvaluator.evaluateRoute(route, sourceState.source)
                        }
                        when (evaluation) {
                            is RouteEvaluation.RouteRuleViolation -> {
                                // Routes with exactly two paths are reported as "condition" and
                                // all others as "route". The same rule applies in the Matched
                                // branch.
                                runner.analytics.track(
                                    AnalyticsEvent.ROUTE_EVALUATED,
                                    AnalyticsEventFactory.routeEvaluationProperties(
                                        workflow = workflow,
                                        controlType = if (route.paths.size == 2) "condition" else "route",
                                        source = route.decisionSource,
                                        outcome = RouteOutcome.EVALUATOR_FAILED,
                                    ),
                                )
                                ExecutionDecision.Blocked(
                                    error = DetailedBuilderException(
                                        controlId = routeId,
                                        code = evaluation.rule.name,
                                        message = evaluation.message,
                                    ),
                                    code = evaluation.rule.name,
                                    message = evaluation.message,
                                )
                            }
                            is RouteEvaluation.Matched -> {
                                // Only a WorkerOutput source names a producer. For other sources,
                                // or a worker missing from workerStates, producerStatus is null.
                                val workerId = (route.decisionSource as? RouteDecisionSource.WorkerOutput)?.ref?.workerId
                                val producerStatus = workerId?.let { producer ->
                                    store.f().workerStates.firstOrNull { it.workerId == producer }?.status?.name
                                }
                                val record = recorder.createRecord(
                                    route = route,
                                    source = sourceState.source,
                                    evaluation = evaluation,
                                    decidedAtMillis = System.currentTimeMillis(),
                                    producerStatus = producerStatus,
                                )
                                // The record is written to the store on the IO dispatcher before
                                // the Decided result is returned. If the coroutine is cancelled,
                                // the blocking write's thread is interrupted. The returned summary
                                // is discarded.
                                runInterruptible(Dispatchers.IO) { summarizeRecord(store, record) }
                                runner.analytics.track(
                                    AnalyticsEvent.ROUTE_EVALUATED,
                                    AnalyticsEventFactory.routeEvaluationProperties(
                                        workflow = workflow,
                                        controlType = if (route.paths.size == 2) "condition" else "route",
                                        source = route.decisionSource,
                                        outcome = RouteOutcome.SELECTED,
                                    ),
                                )
                                ExecutionDecision.Decided(evaluation.selectedPathId)
                            }
                        }
                    }
                    is RouteSourceState.SourceNotReady -> {
                        // Every non-selected outcome still records a route evaluation before
                        // returning Blocked or a failure.
                        runner.recordRouteEvaluated(workflow, route)
                        ExecutionDecision.Blocked(
                            error = DetailedBuilderException(
                                controlId = routeId,
                                code = "ROUTE_SOURCE_NOT_READY",
                                message = "Route source producer did not become ready.",
                            ),
                            code = "ROUTE_SOURCE_NOT_READY",
                            message = "Route source producer did not become ready.",
                        )
                    }
                    is RouteSourceState.ProducerFailed -> {
                        runner.recordRouteEvaluated(workflow, route)
                        runner.buildFailure(routeId, sourceState.code, runner.redactRunPaths(sourceState.message, context))
                    }
                    is RouteSourceState.ExecutionFailed -> {
                        runner.recordRouteEvaluated(workflow, route)
                        runner.buildFailure(routeId, sourceState.code, runner.redactRunPaths(sourceState.message, context))
                    }
                    is RouteSourceState.InvalidContract -> {
                        runner.recordRouteEvaluated(workflow, route)
                        // All contract violations are joined with "; " into a single failure
                        // message.
                        runner.buildFailure(routeId, "INVALID_CONTRACT", sourceState.violations.joinToString("; "))
                    }
                    is RouteSourceState.InvalidStructuredContract -> {
                        runner.recordRouteEvaluated(workflow, route)
                        runner.buildFailure(routeId, "INVALID_STRUCTURED_CONTRACT", sourceState.violations.joinToString("; "))
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                // This catch must stay ahead of the CancellationException catch. If it were moved
                // below, a timeout from either withTimeout would be rethrown as cancellation
                // instead of blocking the route.
                runner.recordRouteEvaluated(workflow, route)
                runner.buildFailure(
                    routeId,
                    "ROUTE_EVALUATION_TIMEOUT",
                    "Route source inspection or evaluation exceeded its safety timeout.",
                )
            } catch (exception: CancellationException) {
                // TimeoutCancellationException is a subclass of CancellationException and is
                // handled above. Any other cancellation is rethrown so the caller's coroutine
                // still stops and is never turned into a Blocked decision.
                throw exception
            } catch (exception: Exception) {
                runner.recordRouteEvaluated(workflow, route)
                // Exceptions without a message fall back to a fixed text. Run paths are redacted
                // before the text reaches the decision.
                val message = runner.redactRunPaths(exception.message ?: "Route evaluation failed.", context)
                ExecutionDecision.Blocked(
                    error = DetailedBuilderException(
                        controlId = routeId,
                        code = "ROUTE_EVALUATION_FAILED",
                        message = message,
                    ),
                    code = "ROUTE_EVALUATION_FAILED",
                    message = message,
                )
            }
        }

        private fun summarizeRecord(store: WorkflowRunManifestStore, record: RouteDecisionRecord): RouteDecisionSummary =
            store.recordRouteDecision(record)
    }

    internal class WorkerInputsCoroutine(
        private val workerInstances: Map<String, WorkerInstance>,
        private val runner: WorkflowRunner,
        private val workflow: Workflow,
        private val context: FolderExecutionContext,
        private val blockedRoutes: MutableMap<String, Throwable>,
    ) {
        suspend fun buildWorkerResult(
            routeId: String,
            inputs: List<UnavailableDependency>,
            runParameters: RuntimeInputSelection,
        ): LaunchState {
            // Throws if no worker instance is registered under routeId.
            val instance = workerInstances.getValue(routeId)
            // The dependency warning is only built when at least one input is unavailable.
            val warning = if (inputs.isEmpty()) {
                null
            } else {
                runner.describeUnavailableInputs(workflow, instance, inputs.map(UnavailableDependency::dependency))
            }
            val inputAvailability = inputs.associate { it.dependency.inputId to it.availability }
            val inputValidation = runner.validateInputs(
                workflow,
                instance,
                context.copy(runtimeInputSelection = runParameters),
            )
            // On duplicate input ids the right-hand map wins. Availability from unavailable
            // dependencies overrides what validation reported for the same input.
            val mergedAvailability = inputValidation.availability + inputAvailability
            // Launch is ready only when validation reports no issues. Unavailable dependencies
            // alone add a warning but do not block.
            return if (inputValidation.issues.isEmpty()) {
                LaunchState.ReadyLaunch(
                    scheduledLaunch = ScheduledWorkerLaunch(
                        workflow = workflow,
                        dependencyWarning = warning,
                        inputAvailability = mergedAvailability,
                        runParameters = runParameters,
                    ),
                )
            } else {
                // Issue messages are joined with "; " into a single failure message.
                val message = inputValidation.issues.joinToString("; ", transform = ::describeIssue)
                val failure = BuilderException(message)
                // A later failure for the same routeId replaces the earlier entry. Only the most
                // recent failure is kept.
                blockedRoutes[routeId] = failure
                LaunchState.BlockedWorkerLaunch(
                    failure = failure,
                    message = message,
                    inputAvailability = mergedAvailability,
                )
            }
        }

        private fun describeIssue(issue: WorkflowInputResolutionIssue): String =
            issue.message
    }

    internal class RunManifestFunction(
        private val receiver: WorkflowRunManifestStore,
    ) : () -> WorkflowRunManifest {
        /**
         * Reads the store's manifest on every invocation, so callers see the value current at call
         * time.
         */
        override fun invoke(): WorkflowRunManifest = receiver.f()
    }

}
