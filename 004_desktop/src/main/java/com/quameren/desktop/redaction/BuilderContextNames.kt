package com.quameren.desktop.redaction

import com.quameren.desktop.assistant.WorkerPluginDocs
import com.quameren.desktop.assistant.WorkflowOutputScanner
import com.quameren.desktop.assistant.WorkflowOutputSummary
import com.quameren.desktop.assistant.WorkflowSummarizer
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStorageInfo
import com.quameren.desktop.domain.usecases.builder.WorkflowValidationResult
import com.quameren.desktop.ui.screens.builder.BuilderUiState
import com.quameren.desktop.ui.screens.builder.components.EditorState
import java.io.File

// The Builder context provider names the assistant's helpers and the Builder state under other
// names; these join them to the built classes.

/** Finds a workflow's run output folders ([WorkflowOutputScanner]). */
typealias ControlReadiness = WorkflowOutputScanner

fun ControlReadiness.locate(projectDir: File, workflow: Workflow): WorkflowOutputSummary = summarize(projectDir, workflow)

fun WorkflowOutputSummary.resolvedPath(): String = describe()

/** Collects the failure signals of the selected workflow ([DiagnosisPromptBuilder]). */
typealias ItemRetryRunner = DiagnosisPromptBuilder

fun ItemRetryRunner.diagnose(workflow: Workflow?, workerStates: Collection<EditorState>, logs: List<UiLogEntry>): String =
    buildPrompt(workflow, workerStates, logs)

/** Describes a workflow's structure for the agent ([WorkflowSummarizer]). */
typealias ImportResult = WorkflowSummarizer

fun ImportResult.describeWorkflow(workflow: Workflow): String = describe(workflow)

/** Describes one installed worker's contract ([WorkerPluginDocs]). */
typealias WorkerDefinitionFormatter = WorkerPluginDocs

fun WorkerDefinitionFormatter.format(definition: WorkerType): String = describeWorker(definition)

fun WorkerTypeRegistry.allTypes(): List<WorkerType> = list()

val BuilderUiState.workerStates: Map<String, EditorState>
    get() = tabStates

val BuilderUiState.executionStatus: String?
    get() = tabSubtitle

val WorkflowValidationResult.isErrorFree: Boolean
    get() = isErrorFree()

val WorkflowRunStorageInfo.isSizeBytesKnown: Boolean
    get() = sizeBytesKnown

val WorkflowRunStorageInfo.isRetentionProtected: Boolean
    get() = retentionProtected

val ContextBlock.text: String
    get() = content

val EditorState.label: String
    get() = workerId

val EditorState.errorMessage: String?
    get() = error

val EditorState.inputValue: String
    get() = inputFiles

val EditorState.recentLines: List<String>
    get() = logs
