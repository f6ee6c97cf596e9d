/*
 * Declares a configurable worker that logs each of its parameter values, copies optional input
 * files into the output folder and writes a plain-text report of those values there. The
 * parameters are mutable fields whose annotations describe how they are presented, and execute
 * reads whatever values they hold at that moment. Control runs from execute through logParameters
 * and processInputFiles to createOutputFile, then reports completion and returns Success carrying
 * the number that processInputFiles returned. Cancellation is checked before any files are
 * handled, before each file and again when an exception is caught.
 */
package com.quameren.desktop.workerplugins.test

import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.annotations.Advanced
import com.quameren.workerplugin.sdk.annotations.BooleanParam
import com.quameren.workerplugin.sdk.annotations.EnumParam
import com.quameren.workerplugin.sdk.annotations.FloatParam
import com.quameren.workerplugin.sdk.annotations.HideIf
import com.quameren.workerplugin.sdk.annotations.InputReference
import com.quameren.workerplugin.sdk.annotations.IntParam
import com.quameren.workerplugin.sdk.annotations.ListParam
import com.quameren.workerplugin.sdk.annotations.ShowIf
import com.quameren.workerplugin.sdk.annotations.StringParam
import com.quameren.workerplugin.sdk.annotations.WorkerInput
import com.quameren.workerplugin.sdk.annotations.WorkerPlugin
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@WorkerPlugin(
    id = "test-plugin",
    name = "Test Plugin",
    description = "Comprehensive test plugin with all parameter types for testing SDK features",
    icon = "science",
    color = 0xFF9C27B0,
    category = "Testing"
)
/**
 * The id "files" must stay equal to the key execute passes to context.inputFiles, or the declared
 * input and the files read at run time will not line up.
 */
@WorkerInput(
    id = "files",
    label = "Files",
    description = "Optional files to copy while exercising parameter handling.",
    kind = ArtifactKind.FILE,
    cardinality = ArtifactCardinality.MANY,
    required = false
)
/**
 * Each field's initial value repeats its annotation's defaultValue, so changing one without the
 * other lets them differ.
 */
class TestPlugin : WorkerExecutor {

    // ========== TEST ALL PARAMETER TYPES ==========

    /**
     * Basic String parameter test
     */
    @StringParam(
        name = "Basic Text",
        description = "A basic string parameter with no special features",
        defaultValue = "Hello World"
    )
    var basicText: String = "Hello World"

    /**
     * Password/Secret string test
     */
    @StringParam(
        name = "Password Field",
        description = "A password field that masks input",
        defaultValue = "",
        password = true
    )
    /**
     * The value is never printed: the log shows one asterisk per character ("abc" logs as "***")
     * and the report shows only its length.
     */
    var password: String = ""

    /**
     * Multiline string test
     */
    @StringParam(
        name = "Multiline Text",
        description = "A multiline text area for longer content",
        defaultValue = "Line 1\nLine 2\nLine 3",
        multiline = true
    )
    /**
     * The report counts lines with lines(), so this default counts as 3, and a trailing newline
     * adds an empty fourth line to the count.
     */
    var multilineText: String = "Line 1\nLine 2\nLine 3"

    /**
     * Email string test
     * Note: Pattern validation is not yet implemented in the SDK
     */
    @StringParam(
        name = "Email Address",
        description = "Email validation placeholder (regex validation not yet in SDK)",
        defaultValue = "test@example.com"
    )
    var email: String = "test@example.com"

    /**
     * Integer parameter with default
     */
    @IntParam(
        name = "Simple Number",
        description = "A basic integer parameter",
        defaultValue = 42
    )
    var simpleNumber: Int = 42

    /**
     * Integer with range test
     */
    @IntParam(
        name = "Ranged Integer",
        description = "An integer with min/max constraints",
        defaultValue = 50,
        min = "0",
        max = "100"
    )
    /**
     * The 0 to 100 range exists only in the annotation; this class neither clamps nor checks the
     * value.
     */
    var rangedInteger: Int = 50

    /**
     * Float with decimal places test
     */
    @FloatParam(
        name = "Decimal Number",
        description = "A floating point number with 2 decimal places",
        defaultValue = 3.14f,
        decimals = 2
    )
    var decimalNumber: Float = 3.14f

    /**
     * Float with range and decimals test
     */
    @FloatParam(
        name = "Percentage",
        description = "A percentage value between 0 and 100",
        defaultValue = 75.5f,
        min = 0.0f,
        max = 100.0f,
        decimals = 1
    )
    /**
     * Log and report append a percent sign, so the default prints as "75.5%".
     */
    var percentage: Float = 75.5f

    /**
     * Boolean parameter with default true
     */
    @BooleanParam(
        name = "Enable Feature",
        description = "A simple boolean toggle",
        defaultValue = true
    )
    var enableFeature: Boolean = true

    /**
     * Boolean with custom labels test
     */
    @BooleanParam(
        name = "Processing Mode",
        description = "Boolean with custom labels",
        defaultValue = false,
        trueLabel = "Batch Mode",
        falseLabel = "Stream Mode"
    )
    var processingMode: Boolean = false

    /**
     * Enum parameter test
     */
    @EnumParam(
        name = "Log Level",
        description = "Select the logging verbosity level",
        defaultValue = "INFO",
        options = ["DEBUG", "INFO", "WARN", "ERROR"]
    )
    /**
     * Enum values are plain strings, and nothing here checks them against the options list.
     */
    var logLevel: String = "INFO"

    /**
     * Enum with different options test
     */
    @EnumParam(
        name = "Output Format",
        description = "Choose the output file format",
        defaultValue = "JSON",
        options = ["JSON", "CSV", "XML", "TEXT"]
    )
    var outputFormat: String = "JSON"

    /**
     * List parameter test
     */
    @ListParam(
        name = "Tag List",
        description = "A list of tags to apply",
        minItems = 1,
        maxItems = 5,
        addButtonLabel = "Add Tag"
    )
    /**
     * The first tag becomes the copy's name prefix: with ["default"], "a.pdf" is copied as
     * "default_a.pdf", and an empty list adds no prefix; the tag count also appears in the success
     * message.
     */
    var tags: List<String> = listOf("default")

    /**
     * Empty default list test
     */
    @ListParam(
        name = "Filter Keywords",
        description = "Keywords for filtering (optional)",
        minItems = 0,
        maxItems = 10,
        addButtonLabel = "Add Keyword"
    )
    /**
     * When empty, every input file is copied; otherwise a file is copied only if its name contains
     * some keyword, ignoring case, so ["inv"] matches "Invoice.pdf".
     */
    var filterKeywords: List<String> = emptyList()

    /**
     * Input reference (optional)
     */
    @InputReference(
        name = "Previous Worker Output",
        description = "Reference to a previous worker's output",
        required = false,
        acceptedWorkerTypes = ["pdf-divider", "json-combiner"]
    )
    var previousWorkerOutput: String? = null

    /**
     * Input reference (required)
     */
    @InputReference(
        name = "Data Source",
        description = "Required data source from previous worker",
        required = true,
        acceptedWorkerTypes = ["json-combiner", "csv-creator"]
    )
    /**
     * The required flag is declared only in the annotation: this class does not check for null and
     * only logs or reports the value.
     */
    var dataSource: String? = null

    // ========== TEST CONDITIONAL VISIBILITY ==========

    /**
     * Field that shows only when enableFeature is true
     */
    @StringParam(
        name = "Conditional Text",
        description = "This field only appears when 'Enable Feature' is true",
        defaultValue = "Conditional value"
    )
    /**
     * The condition names its field by the string "enableFeature", so renaming that field means
     * updating this string too.
     */
    @ShowIf(property = "enableFeature", equals = "true")
    var conditionalText: String = "Conditional value"

    /**
     * Field that hides when processingMode is disabled (Stream Mode)
     */
    @IntParam(
        name = "Advanced Timeout",
        description = "This field is hidden when processing mode is Stream Mode",
        defaultValue = 30,
        min = "1"
    )
    /**
     * Refers to processingMode by name, and hides this field while that value is "false", the
     * Stream setting.
     */
    @HideIf(property = "processingMode", equals = "false")
    var advancedTimeout: Int = 30

    // ========== TEST ADVANCED PARAMETERS ==========

    /**
     * Advanced optional parameter
     */
    @StringParam(
        name = "Debug Info",
        description = "Advanced debugging information",
        defaultValue = ""
    )
    /**
     * Advanced fields are used here only for logging and the report.
     */
    @Advanced
    var debugInfo: String = ""

    /**
     * Advanced numeric parameter
     */
    @IntParam(
        name = "Buffer Size",
        description = "Internal buffer size (advanced)",
        defaultValue = 8192,
        min = "1024",
        max = "65536"
    )
    @Advanced
    var bufferSize: Int = 8192

    // ========== EXECUTION ==========

    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        // The try covers every step, so an exception from copying or from writing the report
        // becomes a result instead of escaping execute.
        return try {
            context.logger.info("=== TestPlugin Execution Started ===")
            context.logger.info("Testing all parameter types...")

            // Log all parameter values
            logParameters(context)

            // Check for cancellation
            if (context.isCancelled()) {
                // Returning here means nothing is copied and no report is written.
                return ExecutionResult.Cancelled("Execution cancelled by user")
            }

            // Process input files
            val files = context.inputFiles("files")
            // An empty input gives zero processed files, with a warning and no progress reporting.
            val totalFiles = if (files.isEmpty()) {
                context.logger.warning("No input files provided")
                0
            } else {
                processInputFiles(files, context)
            }

            // Write test output file
            createOutputFile(context)

            // Report completion
            context.progressReporter.complete()
            context.logger.info("=== TestPlugin Execution Completed ===")

            // filesProcessed is the count returned by processInputFiles, which includes files
            // skipped by the keyword filter.
            ExecutionResult.Success(
                message = "Test plugin executed successfully with ${tags.size} tags",
                filesProcessed = totalFiles
            )
        } catch (e: Exception) {
            // An exception raised after cancellation is reported as Cancelled rather than as a
            // Failure, and it is not logged as an error.
            if (context.isCancelled()) {
                ExecutionResult.Cancelled("Execution cancelled")
            } else {
                context.logger.error("TestPlugin execution failed", e)
                ExecutionResult.Failure(
                    error = e,
                    message = "Test plugin failed: ${e.message}"
                )
            }
        }
    }

    private fun logParameters(context: ExecutionContext) {
        context.logger.info("--- Basic Parameters ---")
        context.logger.info("  basicText: $basicText")
        // Masking keeps the password out of the log while still showing its length.
        context.logger.info("  password: ${"*".repeat(password.length)}")
        context.logger.info("  multilineText: ${multilineText.replace("\n", "\\n")}")
        context.logger.info("  email: $email")

        context.logger.info("--- Numeric Parameters ---")
        context.logger.info("  simpleNumber: $simpleNumber")
        context.logger.info("  rangedInteger: $rangedInteger")
        context.logger.info("  decimalNumber: $decimalNumber")
        context.logger.info("  percentage: $percentage%")

        context.logger.info("--- Boolean Parameters ---")
        context.logger.info("  enableFeature: $enableFeature")
        context.logger.info("  processingMode: $processingMode (${if (processingMode) "Batch" else "Stream"})")

        context.logger.info("--- Enum Parameters ---")
        context.logger.info("  logLevel: $logLevel")
        context.logger.info("  outputFormat: $outputFormat")

        context.logger.info("--- List Parameters ---")
        context.logger.info("  tags: ${tags.joinToString(", ")}")
        context.logger.info("  filterKeywords: ${filterKeywords.joinToString(", ")}")

        context.logger.info("--- Input References ---")
        // A null reference is printed as "null" here but as "Not set" in the report.
        context.logger.info("  previousWorkerOutput: ${previousWorkerOutput ?: "null"}")
        context.logger.info("  dataSource: ${dataSource ?: "null"}")

        context.logger.info("--- Conditional/Advanced ---")
        context.logger.info("  conditionalText: $conditionalText")
        context.logger.info("  advancedTimeout: $advancedTimeout")
        context.logger.info("  debugInfo: $debugInfo")
        context.logger.info("  bufferSize: $bufferSize")
    }

    /**
     * Copies each file that passes the keyword filter and returns either the full list size or, if
     * cancelled, the index reached.
     */
    private suspend fun processInputFiles(files: List<File>, context: ExecutionContext): Int {
        if (files.isEmpty()) {
            context.logger.info("Input file list is empty")
            return 0
        }

        context.logger.info("Processing ${files.size} file(s)")
        // Progress starts indeterminate and becomes determinate once the first file is copied.
        context.progressReporter.reportIndeterminate("Processing input files...")

        files.forEachIndexed { index, file ->
            if (context.isCancelled()) {
                // This is a non-local return from the inline forEachIndexed, so it leaves
                // processInputFiles with the number of files already passed; cancelling before the
                // third file returns 2.
                return index
            }

            context.logger.info("Processing file: ${file.name}")

            // Filter by keywords
            if (filterKeywords.isNotEmpty()) {
                val matches = filterKeywords.any { file.name.contains(it, ignoreCase = true) }
                if (!matches) {
                    context.logger.info("  Skipped (doesn't match filter)")
                    // Moves on to the next file only; a skipped file reports no progress, so the
                    // reported count can jump.
                    return@forEachIndexed
                }
            }

            // Copy file with tag prefix
            val prefix = if (tags.isNotEmpty()) "${tags.first()}_" else ""
            // Copies land flat in the output folder, so two inputs with the same name and prefix
            // produce one output path, and the later copy replaces the earlier one.
            val outputFile = File(context.outputFolder, "$prefix${file.name}")

            // The blocking copy runs on the IO dispatcher, and overwrite = true replaces any copy
            // left by an earlier run.
            withContext(Dispatchers.IO) {
                file.copyTo(outputFile, overwrite = true)
            }
            context.logger.info("  Copied to: ${outputFile.name}")

            // Progress is one-based: after the second of four files it reports 2 of 4.
            context.progressReporter.reportProgress(
                index + 1,
                files.size,
                "Processed ${file.name}"
            )
        }

        // Skipped files are included in this count: three inputs with one keyword match still
        // return 3.
        return files.size
    }

    /**
     * Unlike the copy step, this write runs on whatever dispatcher called execute.
     */
    private fun createOutputFile(context: ExecutionContext) {
        val outputFile = File(context.outputFolder, "test-plugin-report.txt")
        val report = buildString {
            appendLine("=== TestPlugin Execution Report ===")
            appendLine()
            appendLine("Basic Parameters:")
            appendLine("  Basic Text: $basicText")
            appendLine("  Password Length: ${password.length}")
            // Counts lines, not characters, so the multiline text itself is not written to the
            // report.
            appendLine("  Multiline Lines: ${multilineText.lines().size}")
            appendLine("  Email: $email")
            appendLine()
            appendLine("Numeric Parameters:")
            appendLine("  Simple Number: $simpleNumber")
            appendLine("  Ranged Integer: $rangedInteger")
            appendLine("  Decimal Number: $decimalNumber")
            appendLine("  Percentage: $percentage%")
            appendLine()
            appendLine("Boolean Parameters:")
            appendLine("  Enable Feature: $enableFeature")
            appendLine("  Processing Mode: ${if (processingMode) "Batch" else "Stream"}")
            appendLine()
            appendLine("Enum Parameters:")
            appendLine("  Log Level: $logLevel")
            appendLine("  Output Format: $outputFormat")
            appendLine()
            appendLine("List Parameters:")
            appendLine("  Tags (${tags.size}): ${tags.joinToString(", ")}")
            appendLine("  Filter Keywords (${filterKeywords.size}): ${filterKeywords.joinToString(", ")}")
            appendLine()
            appendLine("Input References:")
            appendLine("  Previous Worker Output: ${previousWorkerOutput ?: "Not set"}")
            appendLine("  Data Source: ${dataSource ?: "Not set"}")
            appendLine()
            appendLine("Conditional/Advanced:")
            appendLine("  Conditional Text: $conditionalText")
            appendLine("  Advanced Timeout: $advancedTimeout")
            appendLine("  Debug Info: $debugInfo")
            appendLine("  Buffer Size: $bufferSize")
            appendLine()
            // This line is written before execute returns, so it appears even if a later step
            // fails.
            appendLine("Execution completed successfully")
        }

        // writeText replaces any existing report file and uses UTF-8 by default.
        outputFile.writeText(report)
        context.logger.info("Report written to: ${outputFile.name}")
    }
}
