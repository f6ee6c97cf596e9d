/*
 * Turns one IpekMcpWorkerSourceResult into a plain-text report. Sections appear in a fixed order:
 * summary fields, catalog, contract, sources, files, versions, tasks, next tools, preview, build,
 * install, usage, diagnostics, environment and content. A section is written only when its field
 * is non-null or its list is non-empty, so a result with just a message renders as that single
 * line. Several lists are capped, and the finished text is trimmed.
 */
package com.quameren.desktop.mcp

internal data class IpekMcpWorkerSourceToolCallResult(
    val result: IpekMcpWorkerSourceResult,
    val isError: Boolean,
) {
    /**
     * Each section appends complete lines with appendLine. The final trim removes the newline
     * after the last line and any whitespace around the message.
     */
    fun asText(): String = buildString {
        appendLine(result.message)
        // These labelled lines show only for non-null fields, so absent values leave no empty
        // "Label:" line behind.
        result.errorCode?.let { appendLine("Error code: $it") }
        result.sourceId?.let { appendLine("Source ID: $it") }
        result.pluginId?.let { appendLine("Plugin ID: $it") }
        result.displayName?.let { appendLine("Display name: $it") }
        result.path?.let { appendLine("Path: $it") }
        result.contentHash?.let { appendLine("Content hash: $it") }
        result.expectedHash?.let { appendLine("Expected hash: $it") }
        result.pathLabel?.let { appendLine("Location: $it") }
        if (result.catalogWorkers.isNotEmpty()) {
            appendLine("Workers:")
            // A worker with no latestVersion prints "latest=unversioned". The port counts print as
            // "ports=2 in/1 out".
            result.catalogWorkers.forEach { worker ->
                appendLine(
                    "- ${worker.pluginId}: ${worker.displayName}, latest=${worker.latestVersion ?: "unversioned"}, editable=${worker.editableSource}, contract=${worker.contractAvailable}, ports=${worker.inputPortCount} in/${worker.outputPortCount} out"
                )
            }
            // The next offset is read only inside the workers block, so it is not printed when
            // catalogWorkers is empty.
            result.catalogNextOffset?.let { appendLine("Next catalog offset: $it") }
        }
        result.workerContract?.let { contract ->
            appendLine("Worker contract: ${contract.runtimeWorkerTypeId ?: contract.pluginId}")
            appendLine("- source=${contract.sourceState}, installed=${contract.installed}, registered=${contract.registered}, editable=${contract.editableSource}")
            appendLine("- parameters=${contract.parameters.size}, inputPorts=${contract.inputPorts.size}, outputPorts=${contract.outputPorts.size}")
        }
        if (result.sources.isNotEmpty()) {
            appendLine("Sources:")
            // take(20) writes at most 20 sources. The files, tasks, usages and compiler hints have
            // caps of 60, 40, 20 and 12. Entries past a cap are dropped, and nothing notes how
            // many were left out.
            result.sources.take(20).forEach { source ->
                appendLine("- ${source.sourceId}: ${source.displayName} (${source.pathLabel})")
            }
        }
        if (result.files.isNotEmpty()) {
            appendLine("Files:")
            result.files.take(60).forEach { file ->
                val hash = file.contentHash?.let { " hash=${it}" }.orEmpty()
                appendLine("- ${file.type} ${file.path} (${file.sizeBytes} bytes$hash)")
            }
        }
        if (result.versions.isNotEmpty()) {
            appendLine("Versions:")
            result.versions.forEach { version ->
                appendLine("- ${version.versionLabel}: ${version.status}${if (version.loaded) " loaded" else ""}")
            }
        }
        result.task?.let { task ->
            appendLine("Task: ${task.taskId}")
            appendLine("Task operation: ${task.operation}")
            appendLine("Task status: ${task.status}")
            appendLine("Task message: ${task.message}")
            task.versionLabel?.let { appendLine("Task version: $it") }
            task.runtimeWorkerTypeId?.let { appendLine("Runtime worker type ID: $it") }
            task.error?.let { appendLine("Task error: $it") }
        }
        if (result.tasks.isNotEmpty()) {
            appendLine("Tasks:")
            result.tasks.take(40).forEach { task ->
                appendLine("- ${task.taskId}: ${task.operation}${task.versionLabel?.let { " $it" }.orEmpty()} ${task.status} - ${task.message}")
            }
        }
        if (result.nextActions.isNotEmpty()) {
            // joinToString uses its default ", " separator. For example, two actions print as
            // "Next tools: a, b".
            appendLine("Next tools: ${result.nextActions.joinToString()}")
        }
        result.preview?.let { preview ->
            appendLine("Preview: ${preview.parseStatus}")
            preview.metadata?.let { metadata ->
                appendLine("Worker: ${metadata.name} (${metadata.id})")
            }
            appendLine("Parameters: ${preview.paramFields.size}")
            appendLine("Input ports: ${preview.inputPorts.size}")
            appendLine("Output ports: ${preview.outputPorts.size}")
            if (preview.diagnostics.isNotEmpty()) {
                appendLine("Preview diagnostics:")
                preview.diagnostics.forEach { diagnostic ->
                    appendLine("- ${diagnostic.code}: ${diagnostic.message}")
                }
            }
            // The safety flag becomes the word "blocking" or "non-blocking", followed by the error
            // and warning counts.
            appendLine("Safety: ${if (preview.safety.blocking) "blocking" else "non-blocking"} (${preview.safety.errors} errors, ${preview.safety.warnings} warnings)")
        }
        result.build?.let { build ->
            appendLine("Build: ${build.status} ${build.versionLabel.orEmpty()}".trim())
            appendLine(build.message)
            // The error tail takes priority. The output tail is shown only when the error tail is
            // blank, so the two are never printed together.
            if (build.errorTail.isNotBlank()) {
                appendLine("Error tail:")
                appendLine(build.errorTail)
            } else if (build.outputTail.isNotBlank()) {
                appendLine("Output tail:")
                appendLine(build.outputTail)
            }
        }
        result.install?.let { install ->
            appendLine("Install: ${install.status}")
            appendLine("Runtime worker type ID: ${install.runtimeWorkerTypeId}")
        }
        if (result.versionUsage.isNotEmpty()) {
            appendLine("Workflows referencing this worker:")
            result.versionUsage.take(20).forEach { usage ->
                val version = usage.versionNumber?.let { "v$it" } ?: "unversioned"
                // A usage with versionNumber 3 and one worker id prints "v3, 1 node". A null
                // version with 0 or 2 ids prints "unversioned, 0 nodes" or "unversioned, 2 nodes".
                appendLine("- ${usage.workflowName} (${usage.workflowId}): $version, ${usage.workerIds.size} node${if (usage.workerIds.size == 1) "" else "s"}")
            }
        }
        result.diagnostics?.let { diagnostics ->
            appendLine("Diagnostics: ${diagnostics.status ?: "unknown"}")
            diagnostics.compilerHints.take(12).forEach { appendLine("- $it") }
            if (diagnostics.buildLogTail.isNotBlank()) {
                appendLine("Build log tail:")
                appendLine(diagnostics.buildLogTail)
            }
        }
        result.buildEnvironment?.let { environment ->
            appendLine("Build environment ready: ${environment.ready}")
            appendLine("Platform: ${environment.platform}")
            // Each tool's path is appended in parentheses only when non-null. The Gradle
            // distribution line shows only its message.
            appendLine("JDK: ${environment.jdk.message}${environment.jdk.path?.let { " ($it)" }.orEmpty()}")
            appendLine("Gradle wrapper: ${environment.gradleWrapper.message}${environment.gradleWrapper.path?.let { " ($it)" }.orEmpty()}")
            appendLine("Gradle distribution: ${environment.gradleDistribution.message}")
            appendLine("Worker SDK: ${environment.workerSdk.message}${environment.workerSdk.path?.let { " ($it)" }.orEmpty()}")
        }
        result.content?.let { content ->
            appendLine("Content:")
            // The content is placed between lines of three backticks so it reads as a code block.
            appendLine("```")
            appendLine(content)
            appendLine("```")
        }
    }.trim()
}
