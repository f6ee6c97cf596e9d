package com.quameren.desktop.automation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort

/** The one-worker "Report" workflow the schedule tests automate. */
fun reportWorkflow() = Workflow(
    id = "wf-report",
    name = "Report",
    workers = listOf(WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out"))),
)

/** Registers the test worker type of [reportWorkflow]'s writer: one file output, no inputs. Returns its schema. */
fun WorkerTypeRegistry.registerReportWriter(): WorkerPluginSchema {
    val schema = WorkerPluginSchema(
        metadata = WorkerPluginMetadata("com.example.writer", "com.example.writer", "test worker", "build", 0xFF336699, "test"),
        outputFields = emptyList(),
        paramFields = emptyList(),
        inputPorts = emptyList(),
        outputPorts = listOf(
            WorkerOutputPort("text", "Text", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "greeting.txt"),
        ),
    )
    register(
        WorkerType("com.example.writer", "com.example.writer", "test worker", Color(0xFF336699), Icons.Filled.Build, "com.example.writer", schema = schema),
    )
    return schema
}
