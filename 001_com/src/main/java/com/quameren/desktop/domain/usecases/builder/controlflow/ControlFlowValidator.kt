package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A control-flow issue as the storage and import code name it. */
typealias ControlFlowIssue = ControlFlowValidationIssue

typealias IssueCode = ValidationIssueCode

typealias IssueSeverity = Severity

typealias ControlFlowValidationSeverity = Severity

/** The compiled control-flow plan under the name the editor and scheduler use. */
typealias ControlFlowGraph = CompiledControlFlowPlan

/** The compiler under the name the exporter and the exclusive-group planner use. */
typealias ControlFlowAnalyzer = ControlFlowValidator

/**
 * Compiles a workflow's flow controls (routes, joins, their edges and exclusive input groups) into
 * a [CompiledControlFlowPlan]: which nodes each route path gates, what each join observes and
 * feeds, the dependencies of every node, a topological order, and the structural issues found.
 */
class ControlFlowValidator(
    /** When given, a Route source must be an output port its worker's type declares. */
    private val graphSource: WorkerTypeRegistry? = null,
) {
    fun validate(workflow: Workflow): CompiledControlFlowPlan = Compilation(workflow, graphSource).run()

    fun analyze(workflow: Workflow): CompiledControlFlowPlan = validate(workflow)

    private class Compilation(
        private val workflow: Workflow,
        private val graphSource: WorkerTypeRegistry?,
    ) {
        private val issues = mutableListOf<ControlFlowValidationIssue>()
        private val workerIds = workflow.workers.map { it.id }.toSet()
        private val routes = workflow.controls.filterIsInstance<WorkflowControl.Route>().associateBy { it.id }
        private val joins = workflow.controls.filterIsInstance<WorkflowControl.Join>().associateBy { it.id }

        /** Worker-to-worker data edges: connections plus worker outputs bound to inputs. */
        private val dataEdges: List<Pair<String, String>> =
            (workflow.effectiveConnections().map { it.fromWorkerId to it.toWorkerId } +
                workflow.inputBindings.flatMap { binding ->
                    boundWorkerOutputs(binding.binding)
                        .filter { it.workerId in workerIds }
                        .map { it.workerId to binding.workerId }
                }).distinct()

        fun run(): CompiledControlFlowPlan {
            checkIds()
            checkPairs()
            workflow.controls.filterIsInstance<WorkflowControl.Route>().forEach(::checkRoute)
            checkControlConnections()

            val routePlans = compileRoutes()
            val joinPlans = compileJoins(routePlans)
            val gates = gateStacks(routePlans)
            val exclusiveGroups = compileExclusiveGroups(routePlans)
            checkUngroupedMerges(routePlans, exclusiveGroups)
            val order = topologicalOrder(routePlans)

            return CompiledControlFlowPlan(
                routePlans = routePlans.mapValues { (routeId, plan) ->
                    plan.copy(nestingDepth = gates[WorkflowNodeRef.Control(routeId)].orEmpty().size)
                },
                joinPlans = joinPlans,
                gateStackByNode = gates,
                dataDependenciesByNode = dataEdges
                    .map { (from, to) -> DataDependency(WorkflowNodeRef.Worker(from), WorkflowNodeRef.Worker(to)) }
                    .groupBy { it.consumer },
                controlDependenciesByNode = workflow.controlConnections
                    .map { ControlDependency(it.from, it.to) }
                    .groupBy { it.to },
                exclusiveGroupsByTargetPort = exclusiveGroups,
                topologicalOrder = order,
                issues = issues.toList(),
                digest = digest(),
            )
        }

        private fun error(
            code: ValidationIssueCode,
            message: String,
            controlId: String? = null,
            pathId: String? = null,
            workerId: String? = null,
            portId: String? = null,
        ) {
            issues += ControlFlowValidationIssue(
                code = code,
                message = message,
                severity = Severity.ERROR,
                controlId = controlId,
                pathId = pathId,
                workerId = workerId,
                portId = portId,
            )
        }

        private fun checkIds() {
            workflow.controls.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach { id ->
                error(ValidationIssueCode.DUPLICATE_CONTROL_ID, "Two flow controls share the id $id.", controlId = id)
            }
            workflow.controls.filter { it.id in workerIds }.forEach { control ->
                error(
                    ValidationIssueCode.NODE_ID_COLLISION,
                    "Flow control ${control.id} has the same id as a worker.",
                    controlId = control.id,
                )
            }
            workflow.controlConnections.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach { id ->
                error(ValidationIssueCode.DUPLICATE_CONNECTION_ID, "Two flow-control connections share the id $id.")
            }
            workflow.exclusiveInputGroups.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach { id ->
                error(ValidationIssueCode.DUPLICATE_EXCLUSIVE_GROUP_ID, "Two exclusive input groups share the id $id.")
            }
        }

        /** Every Route names its Join and every Join names its Route back. */
        private fun checkPairs() {
            routes.values.forEach { route ->
                if (joins[route.matchingJoinId]?.routeId != route.id) {
                    error(
                        ValidationIssueCode.DANGLING_JOIN,
                        "Route \"${route.name}\" has no matching Join.",
                        controlId = route.id,
                    )
                }
            }
            joins.values.forEach { join ->
                if (routes[join.routeId]?.matchingJoinId != join.id) {
                    error(
                        ValidationIssueCode.DANGLING_JOIN,
                        "Join \"${join.name}\" does not close a Route.",
                        controlId = join.id,
                    )
                }
            }
        }

        private fun checkRoute(route: WorkflowControl.Route) {
            if (route.evaluatorVersion != 1) {
                error(
                    ValidationIssueCode.UNKNOWN_PREDICATE_VERSION,
                    "Route \"${route.name}\" needs a newer version of the app.",
                    controlId = route.id,
                )
            }
            route.paths.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach { id ->
                error(ValidationIssueCode.DUPLICATE_PATH_ID, "Two paths of Route \"${route.name}\" share an id.", route.id, id)
            }
            route.paths
                .flatMap { path -> path.predicate?.clauses.orEmpty() }
                .groupBy { it.id }
                .filterValues { it.size > 1 }
                .keys
                .forEach { id ->
                    error(ValidationIssueCode.DUPLICATE_CLAUSE_ID, "Two conditions of Route \"${route.name}\" share the id $id.", route.id)
                }
            val otherwise = route.paths.indexOfFirst { it.predicate == null }
            when {
                otherwise < 0 -> error(
                    ValidationIssueCode.OTHERWISE_MISSING,
                    "Route \"${route.name}\" needs an Otherwise path.",
                    controlId = route.id,
                )
                otherwise != route.paths.lastIndex -> error(
                    ValidationIssueCode.OTHERWISE_NOT_LAST,
                    "The Otherwise path of Route \"${route.name}\" must come last.",
                    controlId = route.id,
                    pathId = route.paths[otherwise].id,
                )
            }
            route.paths.forEach { path ->
                val predicate = path.predicate ?: return@forEach
                if (predicate.clauses.isEmpty()) {
                    error(
                        ValidationIssueCode.EMPTY_PREDICATE,
                        "Path \"${path.label}\" of Route \"${route.name}\" has no condition.",
                        route.id,
                        path.id,
                    )
                }
                predicate.clauses
                    .filter { it.operator !in OPERATORS_WITHOUT_VALUE && it.expected == null }
                    .forEach {
                        error(
                            ValidationIssueCode.LITERAL_INVALID,
                            "A condition of path \"${path.label}\" needs a value to compare with.",
                            route.id,
                            path.id,
                        )
                    }
            }
            when (val source = route.decisionSource) {
                is RouteDecisionSource.WorkerOutput ->
                    if (source.ref.workerId !in workerIds || !declaresOutput(source.ref)) {
                        error(
                            ValidationIssueCode.ROUTE_SOURCE_MISSING,
                            "Route \"${route.name}\" reads from a worker that is not in the workflow.",
                            controlId = route.id,
                            workerId = source.ref.workerId,
                        )
                    }
                is RouteDecisionSource.ProjectPath ->
                    if (!isSafeRelativePath(source.projectRelativePath)) {
                        error(
                            ValidationIssueCode.ROUTE_SOURCE_PATH_INVALID,
                            "Route \"${route.name}\" reads from a path outside the project.",
                            controlId = route.id,
                        )
                    }
                is RouteDecisionSource.PinnedArtifact -> Unit
            }
            route.paths.forEach { path ->
                val connected = workflow.controlConnections.any { connection ->
                    val from = connection.from
                    from is ControlOutputRef.RoutePathOutput && from.routeId == route.id && from.pathId == path.id
                }
                if (path.terminal == RoutePathTerminal.CONNECTED && !connected) {
                    error(
                        ValidationIssueCode.PATH_UNCONNECTED,
                        "Path \"${path.label}\" of Route \"${route.name}\" is not connected.",
                        route.id,
                        path.id,
                    )
                }
                if (path.terminal == RoutePathTerminal.END_SUCCESSFULLY && connected) {
                    error(
                        ValidationIssueCode.PATH_END_HAS_CONNECTION,
                        "Path \"${path.label}\" of Route \"${route.name}\" ends the run but is connected.",
                        route.id,
                        path.id,
                    )
                }
            }
        }

        /** Unknown types and types without a schema are taken on trust. */
        private fun declaresOutput(ref: OutputPortRef): Boolean {
            val typeId = workflow.workers.firstOrNull { it.id == ref.workerId }?.workerTypeId ?: return false
            val schema = graphSource?.find(typeId)?.schema ?: return true
            return schema.effectiveOutputPorts().any { it.id == ref.outputPortId }
        }

        private fun checkControlConnections() {
            workflow.controlConnections.forEach { connection ->
                when (val from = connection.from) {
                    is ControlOutputRef.RoutePathOutput -> {
                        val route = routes[from.routeId]
                        if (route == null) {
                            error(ValidationIssueCode.UNKNOWN_CONTROL, "A connection starts at an unknown Route.", from.routeId)
                        } else if (route.paths.none { it.id == from.pathId }) {
                            error(ValidationIssueCode.UNKNOWN_PATH, "A connection starts at an unknown path.", from.routeId, from.pathId)
                        }
                    }
                    is ControlOutputRef.JoinOutput ->
                        if (from.joinId !in joins) {
                            error(ValidationIssueCode.UNKNOWN_CONTROL, "A connection starts at an unknown Join.", from.joinId)
                        }
                }
                val known = when (val to = connection.to) {
                    is WorkflowNodeRef.Worker -> to.workerId in workerIds
                    is WorkflowNodeRef.Control -> routes.containsKey(to.controlId) || joins.containsKey(to.controlId)
                }
                if (!known) {
                    error(ValidationIssueCode.UNKNOWN_CONTROL_TARGET, "A flow-control connection ends at an unknown node.")
                }
            }
        }

        /** Successors of a node: data edges, edges out of a control, and a nested Route's Join. */
        private fun successors(node: WorkflowNodeRef): List<WorkflowNodeRef> = when (node) {
            is WorkflowNodeRef.Worker ->
                dataEdges.filter { it.first == node.workerId }.map { WorkflowNodeRef.Worker(it.second) } +
                    routes.values
                        .filter { (it.decisionSource as? RouteDecisionSource.WorkerOutput)?.ref?.workerId == node.workerId }
                        .map { WorkflowNodeRef.Control(it.id) }
            is WorkflowNodeRef.Control -> {
                val out = workflow.controlConnections.filter { connection ->
                    when (val from = connection.from) {
                        is ControlOutputRef.RoutePathOutput -> from.routeId == node.controlId
                        is ControlOutputRef.JoinOutput -> from.joinId == node.controlId
                    }
                }.map { it.to }
                out + listOfNotNull(routes[node.controlId]?.matchingJoinId?.takeIf(joins::containsKey)?.let(WorkflowNodeRef::Control))
            }
        }

        private fun joinTargets(joinId: String): Set<WorkflowNodeRef> =
            workflow.controlConnections
                .filter { (it.from as? ControlOutputRef.JoinOutput)?.joinId == joinId }
                .mapTo(LinkedHashSet()) { it.to }

        private fun compileRoutes(): Map<String, CompiledRoutePlan> =
            routes.values.associate { route ->
                val join = WorkflowNodeRef.Control(route.matchingJoinId)
                val stops = joinTargets(route.matchingJoinId) + join + WorkflowNodeRef.Control(route.id)
                val members = route.paths.associate { path ->
                    val start = workflow.controlConnections
                        .filter { connection ->
                            val from = connection.from
                            from is ControlOutputRef.RoutePathOutput && from.routeId == route.id && from.pathId == path.id
                        }
                        .map { it.to }
                    path.id to reach(start, stops)
                }
                val terminal = members.mapValues { (_, nodes) ->
                    nodes.filterTo(LinkedHashSet()) { node -> successors(node).none { it in nodes } }
                }
                // A node gated by two paths of one Route could run on either branch.
                members.entries.flatMap { (pathId, nodes) -> nodes.map { it to pathId } }
                    .groupBy({ it.first }, { it.second })
                    .filterValues { it.size > 1 }
                    .forEach { (node, pathIds) ->
                        error(
                            ValidationIssueCode.PATH_SCOPE_OVERLAP,
                            "A node is reached from more than one path of Route \"${route.name}\".",
                            controlId = route.id,
                            pathId = pathIds.first(),
                            workerId = (node as? WorkflowNodeRef.Worker)?.workerId,
                        )
                    }
                route.id to CompiledRoutePlan(
                    routeId = route.id,
                    matchingJoinId = route.matchingJoinId,
                    orderedPathIds = route.paths.map { it.id },
                    membersByPathId = members,
                    terminalMembersByPathId = terminal,
                    nestingDepth = 0,
                )
            }

        private fun reach(start: List<WorkflowNodeRef>, stops: Set<WorkflowNodeRef>): Set<WorkflowNodeRef> {
            val seen = LinkedHashSet<WorkflowNodeRef>()
            val queue = ArrayDeque(start.filter { it !in stops })
            while (queue.isNotEmpty()) {
                val node = queue.removeFirst()
                if (!seen.add(node)) continue
                successors(node).filterTo(queue) { it !in stops && it !in seen }
            }
            return seen
        }

        private fun compileJoins(routePlans: Map<String, CompiledRoutePlan>): Map<String, CompiledJoinPlan> =
            joins.values.associate { join ->
                val observed = routePlans[join.routeId]?.membersByPathId?.values?.flatten()?.toSet().orEmpty()
                join.id to CompiledJoinPlan(join.id, join.routeId, observed, joinTargets(join.id))
            }

        /** The Route paths that gate each node, outermost Route first. */
        private fun gateStacks(routePlans: Map<String, CompiledRoutePlan>): Map<WorkflowNodeRef, List<RouteGate>> {
            val gates = linkedMapOf<WorkflowNodeRef, MutableList<RouteGate>>()
            routePlans.values.forEach { plan ->
                plan.membersByPathId.forEach { (pathId, nodes) ->
                    nodes.forEach { gates.getOrPut(it) { mutableListOf() } += RouteGate(plan.routeId, pathId) }
                }
            }
            // A Route gated by more paths sits deeper, so its gate goes after the others.
            val depth = routePlans.keys.associateWith { id -> gates[WorkflowNodeRef.Control(id)].orEmpty().size }
            return gates.mapValues { (_, list) -> list.sortedBy { depth[it.routeId] ?: 0 } }
        }

        private fun compileExclusiveGroups(
            routePlans: Map<String, CompiledRoutePlan>,
        ): Map<TargetPortRef, CompiledExclusiveGroup> {
            val compiled = linkedMapOf<TargetPortRef, CompiledExclusiveGroup>()
            workflow.exclusiveInputGroups.forEach { group ->
                val plan = routePlans[group.routeId]
                if (plan == null || plan.matchingJoinId != group.joinId) {
                    error(
                        ValidationIssueCode.EXCLUSIVE_GROUP_OUTSIDE_JOIN,
                        "An exclusive input group does not belong to a Route and its Join.",
                        controlId = group.routeId,
                        workerId = group.targetWorkerId,
                        portId = group.targetInputPortId,
                    )
                    return@forEach
                }
                if (group.targetWorkerId !in workerIds) {
                    error(
                        ValidationIssueCode.UNKNOWN_CONTROL_TARGET,
                        "An exclusive input group feeds a worker that is not in the workflow.",
                        controlId = group.routeId,
                        workerId = group.targetWorkerId,
                    )
                    return@forEach
                }
                val sourcePaths = group.sources.associateWith { source -> pathOf(plan, source.workerId) }
                val unplaced = sourcePaths.filterValues { it == null }.keys
                val shared = sourcePaths.values.filterNotNull().groupingBy { it }.eachCount().any { it.value > 1 }
                if (group.sources.size < 2 || unplaced.isNotEmpty() || shared) {
                    error(
                        ValidationIssueCode.EXCLUSIVE_GROUP_INCOMPATIBLE,
                        "An exclusive input group must take one source from each of two or more paths of its Route.",
                        controlId = group.routeId,
                        workerId = group.targetWorkerId,
                        portId = group.targetInputPortId,
                    )
                    return@forEach
                }
                val target = TargetPortRef(group.targetWorkerId, group.targetInputPortId)
                compiled[target] = CompiledExclusiveGroup(group, sourcePaths.mapValues { it.value!! })
            }
            return compiled
        }

        private fun pathOf(plan: CompiledRoutePlan, workerId: String): String? =
            plan.membersByPathId.entries.firstOrNull { WorkflowNodeRef.Worker(workerId) in it.value }?.key

        /**
         * A worker input fed from two paths of one Route after its Join needs an exclusive group,
         * since only one of them runs.
         */
        private fun checkUngroupedMerges(
            routePlans: Map<String, CompiledRoutePlan>,
            groups: Map<TargetPortRef, CompiledExclusiveGroup>,
        ) {
            val sourcesByPort = linkedMapOf<TargetPortRef, MutableSet<OutputPortRef>>()
            workflow.effectiveConnections().forEach {
                sourcesByPort.getOrPut(TargetPortRef(it.toWorkerId, it.toInputPortId)) { linkedSetOf() } +=
                    OutputPortRef(it.fromWorkerId, it.fromOutputPortId)
            }
            workflow.inputBindings.forEach { binding ->
                sourcesByPort.getOrPut(TargetPortRef(binding.workerId, binding.inputPortId)) { linkedSetOf() } +=
                    boundWorkerOutputs(binding.binding)
            }
            sourcesByPort.forEach { (port, sources) ->
                if (port in groups) return@forEach
                routePlans.values.forEach { plan ->
                    if (WorkflowNodeRef.Worker(port.workerId) in plan.membersByPathId.values.flatten()) return@forEach
                    val paths = sources.mapNotNull { pathOf(plan, it.workerId) }.toSet()
                    if (paths.size > 1) {
                        error(
                            ValidationIssueCode.EXCLUSIVE_GROUP_REQUIRED,
                            "An input receives outputs from more than one path of a Route; choose how they join.",
                            controlId = plan.routeId,
                            workerId = port.workerId,
                            portId = port.inputPortId,
                        )
                    }
                }
            }
        }

        /** Kahn's algorithm over data, control and Route-to-Join edges; leftovers form a cycle. */
        private fun topologicalOrder(routePlans: Map<String, CompiledRoutePlan>): List<WorkflowNodeRef> {
            val nodes = LinkedHashSet<WorkflowNodeRef>()
            workflow.workers.forEach { nodes += WorkflowNodeRef.Worker(it.id) }
            workflow.controls.forEach { nodes += WorkflowNodeRef.Control(it.id) }
            val edges = LinkedHashSet<Pair<WorkflowNodeRef, WorkflowNodeRef>>()
            nodes.forEach { node -> successors(node).filter { it in nodes }.forEach { edges += node to it } }
            routePlans.values.forEach { plan ->
                val join = WorkflowNodeRef.Control(plan.matchingJoinId)
                if (join in nodes) plan.membersByPathId.values.flatten().filter { it in nodes }.forEach { edges += it to join }
            }
            val incoming = nodes.associateWithTo(LinkedHashMap()) { 0 }
            edges.forEach { (_, to) -> incoming[to] = incoming.getValue(to) + 1 }
            val ready = ArrayDeque(nodes.filter { incoming.getValue(it) == 0 })
            val order = mutableListOf<WorkflowNodeRef>()
            while (ready.isNotEmpty()) {
                val node = ready.removeFirst()
                order += node
                edges.filter { it.first == node }.forEach { (_, to) ->
                    incoming[to] = incoming.getValue(to) - 1
                    if (incoming.getValue(to) == 0) ready += to
                }
            }
            if (order.size < nodes.size) {
                val stuck = nodes.filter { it !in order }
                error(
                    ValidationIssueCode.CONTROL_CYCLE,
                    "The workflow's connections and flow controls form a cycle.",
                    controlId = stuck.filterIsInstance<WorkflowNodeRef.Control>().firstOrNull()?.controlId,
                    workerId = stuck.filterIsInstance<WorkflowNodeRef.Worker>().firstOrNull()?.workerId,
                )
                order += stuck
            }
            return order
        }

        private fun digest(): String {
            val text = listOf(
                JSON.encodeToString(ListSerializer(WorkflowControl.serializer()), workflow.controls.sortedBy { it.id }),
                JSON.encodeToString(
                    ListSerializer(com.quameren.desktop.domain.models.builder.WorkflowControlConnection.serializer()),
                    workflow.controlConnections.sortedBy { it.id },
                ),
                JSON.encodeToString(
                    ListSerializer(WorkflowExclusiveInputGroup.serializer()),
                    workflow.exclusiveInputGroups.sortedBy { it.id },
                ),
            ).joinToString("\n")
            return MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }

    private companion object {
        val OPERATORS_WITHOUT_VALUE = setOf(
            PredicateOperator.EXISTS,
            PredicateOperator.DOES_NOT_EXIST,
            PredicateOperator.IS_NULL,
            PredicateOperator.IS_NOT_NULL,
            PredicateOperator.IS_EMPTY,
            PredicateOperator.IS_NOT_EMPTY,
        )

        val JSON = Json {
            encodeDefaults = true
            classDiscriminator = "type"
        }

        fun boundWorkerOutputs(binding: InputBinding): List<OutputPortRef> = when (binding) {
            is InputBinding.WorkerOutputs -> binding.refs
            is InputBinding.Mixed -> binding.workerOutputs
            else -> emptyList()
        }

        /** A project-relative path with "/" separators and no empty, "." or ".." segment. */
        fun isSafeRelativePath(path: String): Boolean {
            if (path.isBlank() || path.contains('\\') || path.startsWith('/')) return false
            if (File(path).isAbsolute || Regex("^[A-Za-z]:.*").matches(path)) return false
            return path.split('/').all { it.isNotBlank() && it != "." && it != ".." }
        }
    }
}
