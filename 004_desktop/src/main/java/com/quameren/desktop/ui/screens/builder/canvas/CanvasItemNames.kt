package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.WorkerRunStatus

/*
 * The names CanvasItemsKt builds the canvas model under, joined to the canvas UI models they are.
 */

/** The whole canvas of one workflow ([WorkflowCanvasUiModel]). */
typealias WorkflowCanvasModel = WorkflowCanvasUiModel

/** A worker card ([CanvasWorkerNodeUiModel]). */
typealias WorkerNode = CanvasWorkerNodeUiModel

/** One port of a worker card ([CanvasPortUiModel]). */
typealias PinLayout = CanvasPortUiModel

/** The issue shown on a port or connection ([CanvasPortIssueUiModel]). */
typealias IssueSummary = CanvasPortIssueUiModel

/** The issue an edge or port carries ([CanvasPortIssueUiModel]). */
typealias EdgeContext = CanvasPortIssueUiModel

/** How bad a shown issue is ([IssueSeverity]). */
typealias IssueLevel = IssueSeverity

/** One parameter row of a worker card ([CanvasWorkerParameterUiModel]). */
typealias ParamRow = CanvasWorkerParameterUiModel

/** A per-item worker's iteration chip ([CanvasWorkerItemizationUiModel]). */
typealias ItemizedIteration = CanvasWorkerItemizationUiModel

/** The status a worker card shows ([WorkerNodeStatus]). */
typealias NodeStatus = WorkerNodeStatus

fun WorkerNodeStatus.Companion.fromRunStatus(status: WorkerRunStatus): WorkerNodeStatus = fromWorkerRunStatus(status)

/** A place on the canvas ([CanvasNodePosition]). */
typealias ItemPlacement = CanvasNodePosition

fun CanvasPosition.toPlacement(): ItemPlacement = ItemPlacement(x, y)

/** Where an artifact item comes from ([CanvasSourceKind]). */
typealias ItemSource = CanvasSourceKind

/** A file, folder, pinned or output artifact on the canvas ([CanvasArtifactNodeUiModel]). */
typealias ArtifactItem = CanvasArtifactNodeUiModel

/** The run output port an output item pins ([CanvasOutputArtifactPinRequest]). */
typealias ItemGroup = CanvasOutputArtifactPinRequest

/** The run output port whose place an output item stores ([CanvasOutputArtifactLayoutRef]). */
typealias ItemExtras = CanvasOutputArtifactLayoutRef

/** The saved canvas item of a bound file or folder ([BoundSourceKey]). */
internal typealias BindingKey = BoundSourceKey

/** A Route on the canvas ([CanvasRouteNodeUiModel]). */
typealias RouteNode = CanvasRouteNodeUiModel

/** One path of a Route ([CanvasRoutePathUiModel]). */
typealias RoutePathNode = CanvasRoutePathUiModel

/** A Join on the canvas ([CanvasJoinNodeUiModel]). */
typealias JoinNode = CanvasJoinNodeUiModel

/** The link from a worker output to the Route that decides on it ([CanvasRouteSourceEdgeUiModel]). */
typealias WorkerRouteLink = CanvasRouteSourceEdgeUiModel

/** A worker-to-worker connection with both ends resolved ([CanvasConnectionUiModel]). */
typealias ResolvedConnection = CanvasConnectionUiModel

/** One resolved end of a connection ([CanvasConnectionEndpointUiModel]). */
typealias PortEndpoint = CanvasConnectionEndpointUiModel

/** A Route-path or Join-output connection ([CanvasControlConnectionUiModel]). */
typealias ConnectionUiModel = CanvasControlConnectionUiModel
