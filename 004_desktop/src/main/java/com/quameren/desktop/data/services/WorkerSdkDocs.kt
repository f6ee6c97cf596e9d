/*
 * Assembles the worker SDK documentation as a map of named markdown sections. Five fixed texts
 * live in the companion object and are built once with trimMargin. The embedded SDK source is read
 * per instance, lazily, from a classpath resource the first time a section map is built.
 * buildSections is the only public entry: it decides whether the two introductory sections appear
 * and fixes the order of the rest. Apart from that one resource read, nothing here touches files,
 * the network or shared state.
 */
package com.quameren.desktop.data.services

/**
 * Holds no mutable state; an instance carries only the lazily cached SDK source, so constructing
 * one is cheap and the resource read happens only when a section map is first built. A new
 * instance per call repeats that read, while keeping one instance reuses the cached text for every
 * later call.
 */
class WorkerSdkDocs {

    /**
     * Maps section name to markdown text in insertion order, because buildMap keeps the order in
     * which entries are added. With the default argument the map has seven entries, beginning with
     * overview and authoring_rules. Passing false yields five entries, starting at sdk_source and
     * ending at gradle. Every call builds a new map around the same cached strings, so repeated
     * calls cost only the map itself.
     */
    fun buildSections(includeOverview: Boolean = true): Map<String, String> = buildMap {
        // The flag gates both introductory sections together, so the overview never appears
        // without the authoring rules or the reverse. Because they sit in one branch placed first,
        // they are always the first two entries whenever they appear.
        if (includeOverview) {
            // The overview text names the keys sdk_source, reference, annotations, example and
            // gradle, so renaming any of those keys in this method leaves that text pointing at a
            // section that no longer exists.
            put("overview", overviewText)
            // Follows the overview directly. The overview's list of keys does not mention this
            // one, so a reader finds it only by iterating the map or asking for it by name.
            put("authoring_rules", authoringRules)
        }
        // Reading sdkSource here triggers the lazy resource load, so the first call on an instance
        // pays for the read and later calls reuse the stored text. The heading is prepended on
        // every outcome, so when the resource is absent the section still exists and holds the
        // heading followed by the placeholder comment line rather than being dropped.
        put("sdk_source", "## SDK Source Code (Auto-loaded from current version)\n\n$sdkSource")
        // Placed right after the SDK source. The placeholder line says the reference documentation
        // comes "below", which holds only when the map is read in insertion order.
        put("reference", referenceText)
        // Holds the annotation signatures and parameter-binding notes. Together with reference, it
        // defines the port and parameter contract that the example section then applies.
        put("annotations", annotationsText)
        // The complete worker comes after both reference sections, so it can use the ports,
        // parameters and Project DB calls they describe without restating them.
        put("example", exampleText)
        // The build template is always the last entry. It is the only section with manifest
        // attributes, and the template text itself requires one of them, the datastore flag, to
        // match the usesDatastore value on @WorkerPlugin.
        put("gradle", gradleText)
    }

    // Embedded SDK source from the classpath, or a placeholder line when it is missing or unreadable.
    private val sdkSource: String by lazy {
        // The catch turns any exception thrown while opening or reading the resource into the same
        // placeholder as a missing resource. Without it, a failing read would escape the lazy
        // initializer, which would then stay uninitialized and retry and rethrow on every later
        // access, breaking buildSections each time.
        try {
            // The leading slash makes the path absolute on the classpath rather than relative to
            // this class's package. A missing resource yields null, and the safe calls carry that
            // null past bufferedReader and use. When a stream is found, use closes the reader
            // after readText whether or not reading succeeds.
            val combined = this::class.java.getResourceAsStream("/claude-context/sdk-combined.kt")
                ?.bufferedReader()
                ?.use { it.readText() }
            // Wraps the loaded file in a kotlin code fence so it stays set apart from the
            // surrounding markdown. Only a null result, meaning no resource was found, takes the
            // placeholder branch.
            combined?.let { "```kotlin\n$it\n```" }
                ?: "// SDK source not embedded. Using reference documentation below."
        } catch (e: Exception) {
            "// SDK source not embedded. Using reference documentation below."
        }
    }

    /**
     * All five texts are stored in the companion, so they are built once and shared by every
     * instance. Each is a raw string passed through trimMargin, which removes the leading spaces
     * and the bar from every line. It also drops the blank line after the opening quotes and the
     * blank line before the closing quotes, so each section starts with its ## heading and ends on
     * its last content line. A line added without the bar keeps its source indentation in the
     * output.
     */
    companion object {
        /**
         * Acts as a table of contents, naming the other sections by the same keys buildSections
         * uses. It is one of the two texts left out when includeOverview is false.
         */
        private val overviewText = """
        |## Ipek Worker SDK Overview
        |
        |Ipek workers are independently compiled Kotlin/JVM steps behind explicit typed input and output ports. A worker may fetch or post API data, transform data, read or write files, or make an explicitly configured model/OCR call. Every declared output, including API responses, must materialize inside the worker's inspectable run folder.
        |
        |Use the other reference sections for exact APIs:
        |- `sdk_source`: current embedded SDK source.
        |- `reference`: execution, ports, parameters, and result rules.
        |- `annotations`: annotation signatures and constraints.
        |- `example`: complete worker example.
        |- `gradle`: supported build template and manifest attributes.
        """.trimMargin()

        /**
         * Lists the rules for writing workers, one bullet per line after trimMargin. Several
         * bullets restate points also made in reference, annotations or example, such as Project
         * DB use, failure diagnostics and outputPath creating its folder. When one of those
         * behaviors changes, every section that states it must be edited so the texts stay
         * consistent.
         */
        private val authoringRules = """
        |## External Agent Authoring Rules
        |
        |- Declare stable, descriptive `@WorkerInput` and `@WorkerOutput` ports; never invent implicit/default ports.
        |- Read inputs through the port-specific `ExecutionContext` APIs and write outputs through `outputPath(portId)`.
        |- Include every non-SDK dependency explicitly in `build.gradle.kts`.
        |- Treat worker and port descriptions as operational documentation used by validation and future AI diagnosis.
        |- Never hard-code credentials. For secret inputs use `@StringParam(password = true)` with an empty default value; there is no `@WorkerParam` annotation and no `sensitive = true` annotation argument.
        |- For third-party APIs, verify current endpoints, scopes, pagination, rate limits, and response schemas from authoritative vendor documentation. Be mindful of rate limits in generated code: pace paginated or repeated calls, back off and honor `Retry-After` on 429/503, and never probe an endpoint with rapid back-to-back requests — blocks land on the user's own IP or API key.
        |- For a reusable API/source/action worker where a credential-free demo or cheaper development loop would be useful, suggest an explicit `LIVE`/`MOCK` mode and explain that it is worker-defined, not enforced by Ipek; do not add it when irrelevant. MOCK must make no live network calls or external side effects, use synthetic/sanitized fixture data at the transport boundary, then run the same production decoding/parsing/validation/output path instead of returning a separate canned final result; fail closed when fixture data is unavailable, label logs and outputs unmistakably as MOCK, and never package secrets or real customer data.
        |- Preserve API responses or derived records as declared output artifacts so runs remain inspectable.
        |- Make every failure diagnosable on its first run. Log and return the failing operation and a safe actionable cause. For HTTP/API failures include the provider, operation, HTTP status, provider error code/message, and a bounded response excerpt when available; preserve the throwable as the `ExecutionResult.Failure` cause.
        |- Redact credentials and sensitive data from diagnostics. Never log or return Authorization headers, API keys, tokens, cookies, secret query values, or unnecessary customer payloads.
        |- For a CLI or long-lived subprocess, use `context.managedProcessRunner`; do not call `ProcessBuilder` or `Runtime.exec` directly. Set a safe `displayName`, requested total/stall/silence thresholds, and parse provider-specific lines in `onLine`. Ipek owns raw byte/event liveness, bounded capture, cancellation, timeout enforcement, and process-tree cleanup. Never place secrets in `displayName` or logs.
        |- For long-lived network/stream work that is not a subprocess, use `context.activityReporter` to record real bytes/events. Never use a flat progress counter as a liveness signal.
        |- Put safe inspectable diagnostics such as request summaries, provider event streams, or normalized error details under `context.debugArtifactPath("name.ext")`. Ipek indexes the reserved `debug/` folder on both successful and failed runs. Never write credentials or unnecessary customer payloads there.
        |- Updating an existing private-process worker is an explicit new worker version/migration. Do not silently rewrite installed worker code.
        |- Before editing an installed Marketplace worker, duplicate it into a user-owned plugin ID.
        |- Project DB (`context.projectDatastore`) is for cross-run/project state only — cursors, de-duplication keys, lookup tables, delayed evaluations. Ordinary outputs still materialize as files in the run folder.
        |- Declare `usesDatastore = true` on `@WorkerPlugin` before using it; the host rejects undeclared access. Bind values with `?` parameters, never string interpolation. Never open JDBC, `org.sqlite`, or `datastore.db` directly.
        |- Float parameters are 32-bit. A bound `Float` is widened through its decimal representation (0.3f binds as 0.3, not 0.30000001192092896), and `@FloatParam` also works on a `Double` property (`var threshold: Double = 0.3`) — prefer `Double` for thresholds used in Project DB SQL or arithmetic.
        |- A probe or keepalive worker whose target is merely unavailable (gateway logged out, service down) returns `ExecutionResult.PartialSuccess` with the real state in its message and artifacts, not `Failure`: PartialSuccess is visible in run history, resets the Automation failure budget, and never auto-pauses the schedule. Reserve `Failure` for the worker itself being unable to do its job.
        |- Keep the full ordered `migrate(...)` list in source and never edit an applied migration; add a new version instead. Prefix your tables clearly; you own only tables your migrations created.
        |- Use the default node-scoped `kv` for one node's cursor/high-water mark and an explicit, prefixed `kv.shared("...")` only for a deliberate project-wide contract. Commit the high-water mark last, in the same `transaction { }` as the rows it certifies.
        |- Use `executeBatch` for repeated DML and set-based SQL plus indexes for large updates; keep transactions short and never make API/model/file calls inside one. Store file paths and hashes, not BLOBs; never store credentials or tokens.
        |- An exception thrown from `execute` is caught by Ipek and reported with its message as the worker's failure. Wrap code in try/catch only to add context (which record, which call) or to return `PartialSuccess`.
        |- `context.outputPath(portId)` creates the folder it returns (or the file's parent folder); don't call `mkdirs()`.
        |- Decode and encode JSON with `@Serializable` data classes and `kotlinx.serialization` (in the default build file), not hand-written accessors over `JsonObject`.
        |- Earlier committed calls survive a later failure; checkpoints do not roll Project DB back. Worker tests run against an empty or explicitly snapshotted sandbox store and can never write the real one. Provenance is table-level — do not claim which worker wrote a particular row.
        """.trimMargin()

        /**
         * The largest section, covering the interface, context fields, per-item runs, Project DB,
         * named-port helpers, result types, logging, progress, managed subprocesses and
         * dispatchers, in that order. Raw strings cannot escape a dollar sign, so each literal
         * dollar in the embedded Kotlin is written as ${'$'}, a template whose value is one dollar
         * character. For example, "${'$'}name.json" renders as "$name.json". Bullet continuation
         * lines keep the two spaces after the bar, so they stay indented under their bullet.
         */
        private val referenceText = """
        |## Worker SDK Reference
        |
        |### Core Interface: WorkerExecutor
        |Every worker must implement this interface:
        |
        |```kotlin
        |interface WorkerExecutor {
        |    suspend fun execute(context: ExecutionContext): ExecutionResult
        |}
        |```
        |
        |### ExecutionContext (provided at runtime)
        |```kotlin
        |data class ExecutionContext(
        |    val workerId: String,                    // Unique worker identifier
        |    val outputFolder: File,                // Where to write output files
        |    val workingDirectory: File,            // Temp files directory
        |    val projectRoot: File,                 // Project base directory
        |    val eventBus: EventBus,                // Emit workflow events
        |    val stateManager: StateManager,        // Track processed files
        |    val logger: WorkerPluginLogger,              // Log to UI
        |    val progressReporter: ProgressReporter,// Report progress
        |    val settings: WorkerPluginSettings,          // Persistent settings
        |    val isCancelled: () -> Boolean,        // Check if user cancelled
        |    val resolvedInputs: ResolvedWorkerInputs, // Exact artifacts resolved for named input ports
        |    val outputPortPaths: Map<String, String>, // Relative output paths for named output ports
        |    val activityReporter: ActivityReporter, // Real bytes/events for non-process long work
        |    val managedProcessRunner: ManagedProcessRunner, // Host-supervised CLI/subprocess execution
        |    val projectDatastore: ProjectDatastore, // Project DB (SQLite); requires usesDatastore = true
        |    val executionMode: ExecutionMode,      // WORKFLOW, or WORKER_TEST inside the test harness
        |    val item: ItemExecutionContext?        // Non-null only while the node runs per item; see below
        |)
        |```
        |
        |### Run per item (`context.item`)
        |
        |A workflow node can be set to **Run per item**: Ipek runs the worker once per artifact on one chosen
        |input port, each invocation with its own output folder. The setting lives on the node, not in the
        |worker, so **write the worker for one call and it already works** — `context.item` is null on an
        |ordinary batch run and non-null per item:
        |
        |```kotlin
        |val item = context.item                    // null on a batch run
        |val name = item?.key ?: input.nameWithoutExtension
        |
        |// Name outputs per item on a DIRECTORY-shaped port (kind FOLDER, or cardinality MANY). A FILE/SINGLE
        |// port declares an exact file name and Ipek requires that file, so never rename that one.
        |context.outputPath("results").resolve("${'$'}name.json").writeText(result)
        |
        |// item.executionKey is stable for the same item with the same bytes and changes when either does:
        |// pass it as a provider idempotency key so a retried item does not double-charge or double-post.
        |postToProvider(payload, idempotencyKey = item?.executionKey)
        |```
        |
        |Rules that matter when a generated worker may be fanned out:
        |- Never keep cross-item state in worker fields; each invocation gets a fresh instance. Use
        |  `context.itemKv` for durable item-local state and `context.projectDatastore.kv` for state shared
        |  across this node's items **only when the worker declares `usesDatastore = true`**; ordinary
        |  temporary scratch belongs under `context.workingDirectory`.
        |- A failed item may already have written to Project DB or called an API. Ipek never rolls those
        |  back, so make such operations idempotent.
        |- **If the worker CONSUMES a collection and names its outputs after the input file, de-duplicate
        |  those names.** A per-item producer hands you many artifacts that can share one file name, and
        |  naming by input alone silently overwrites results.
        |- Cost scales with items: one paid call per invocation becomes N.
        |- To iterate database or API *rows*, put the bundled Worklist Materializer upstream — it splits
        |  JSON/JSONL/CSV records into one file each — rather than writing a loop inside the worker.
        |
        |### Project DB (cross-run state; requires `usesDatastore = true`)
        |```kotlin
        |val ds = context.projectDatastore
        |ds.migrate(                                   // full ordered list, never edit an applied version
        |    DatastoreMigration(1, "seen tickets", "CREATE TABLE zd_seen(ticket_id TEXT PRIMARY KEY, filed_at INTEGER NOT NULL)")
        |)
        |val since = ds.kv.get("high_water")?.toLongOrNull() ?: 0L   // node-scoped KV; kv.shared("name") for project-wide
        |val fresh = ds.query("SELECT ticket_id FROM zd_seen WHERE filed_at > ?", listOf(since)).rows.map { it.string("ticket_id") }
        |ds.transaction {                              // one commit: rows + the cursor that certifies them
        |    executeBatch("INSERT OR IGNORE INTO zd_seen(ticket_id, filed_at) VALUES (?, ?)", batch)
        |    kv.put("high_water", newest.toString())
        |}
        |```
        |Do external I/O outside `transaction { }`; `query`/`forEachRow` are read-only, `execute`/`executeBatch` are single DML statements; `ProjectDatastoreException.code` names the policy that refused a call.
        |
        |### Named-port input/output helpers
        |```kotlin
        |val onePdf: File = context.inputFile("pdfs")
        |val images: List<File> = context.inputFiles("images")
        |val oneFolder: File = context.inputFolder("source_folder")
        |val folders: List<File> = context.inputFolders("source_folders")
        |val optionalFiles: List<File> = if (context.hasInput("optional_rules")) {
        |    context.inputFiles("optional_rules")
        |} else {
        |    emptyList()
        |}
        |
        |// Always write under the declared output port path. outputPath creates the folder.
        |val outputDir = context.outputPath("resized_images")
        |val debugLog = context.debugArtifactPath("provider/events.jsonl")
        |```
        |
        |**Port rules for generated workers:**
        |- Declare explicit `@WorkerInput` and `@WorkerOutput` annotations for every handoff.
        |- A single-file port must call `context.inputFile("port_id")` or validate that `inputFiles("port_id")` has exactly one item.
        |- A many-file port must iterate exactly `context.inputFiles("port_id")`; do not scan the parent folder.
        |- Optional ports must be checked with `context.hasInput("port_id")` before use.
        |- Configuration-dependent ports use `requiredWhenParameter` plus `requiredWhenEquals`; Ipek evaluates them during validation, planning, preparation, and execution.
        |- Write outputs under `context.outputPath("output_port_id")`, not arbitrary absolute paths.
        |- Write optional diagnostics through `context.debugArtifactPath(...)`; Ipek indexes `debug/` separately from declared outputs.
        |- Use canonical format IDs: MIME types such as `application/pdf`, `image/png`, `text/csv`, or app schemas such as `ipek.feedback.normalized.v1`.
        |
        |### ExecutionResult (what to return)
        |```kotlin
        |sealed class ExecutionResult {
        |    data class Success(val message: String? = null, val filesProcessed: Int = 0)
        |    data class PartialSuccess(val message: String?, val filesSucceeded: Int, val filesFailed: Int, val failures: List<FileFailure>)
        |    data class Failure(val error: Throwable, val message: String)
        |    data class Cancelled(val message: String = "Execution cancelled")
        |}
        |```
        |
        |### Logger (use for all output)
        |```kotlin
        |interface WorkerPluginLogger {
        |    fun debug(message: String)
        |    fun info(message: String)
        |    fun warning(message: String, throwable: Throwable? = null)
        |    fun error(message: String, throwable: Throwable? = null)
        |}
        |```
        |
        |**Failure diagnostics:**
        |- Name the operation that failed, such as `Gemini generateContent` or `Linear createIssue`.
        |- For non-success HTTP responses, capture the status and parse the provider's safe error code/message when possible. Include only a bounded response excerpt as a fallback.
        |- Log the actionable message with the original throwable and return `ExecutionResult.Failure(error = throwable, message = actionableMessage)`.
        |- Never include credentials, Authorization headers, API keys, tokens, cookies, secret query values, or unnecessary customer payloads.
        |- Avoid empty or generic messages such as `Request failed`, `Unknown error`, or `Workflow execution failed`.
        |
        |### Progress Reporter
        |```kotlin
        |interface ProgressReporter {
        |    suspend fun reportProgress(current: Int, total: Int, message: String? = null)
        |    suspend fun reportIndeterminate(message: String)
        |    suspend fun complete()
        |}
        |```
        |
        |### Managed subprocesses and liveness
        |```kotlin
        |val result = context.managedProcessRunner.run(
        |    ManagedProcessRequest(
        |        command = listOf("your-cli", "--stream-json"),
        |        displayName = "Your provider stream", // Safe label only; no arguments or credentials
        |        workingDirectory = context.workingDirectory,
        |        timeoutSeconds = 7_200,
        |        stallTimeoutSeconds = 600,
        |        silenceWarningSeconds = 60,
        |        stdoutCaptureFile = context.debugArtifactPath("stdout.jsonl"),
        |        stderrCaptureFile = context.debugArtifactPath("stderr.txt"),
        |        onLine = { stream, line ->
        |            // Parse documented provider events here. Log only provider-aware, sanitized summaries;
        |            // never copy an untrusted raw line directly into logs.
        |        }
        |    )
        |)
        |if (result.exitCode != 0) {
        |    // Implement provider-aware sanitization that replaces every configured credential and removes
        |    // unnecessary payload data before returning or logging this bounded diagnostic.
        |    val detail = sanitizeProviderDiagnostic(result.stderrText()).take(1_000)
        |    return ExecutionResult.Failure(
        |        IllegalStateException("CLI exited ${'$'}{result.exitCode}: ${'$'}detail"),
        |        "Provider CLI failed with exit ${'$'}{result.exitCode}: ${'$'}detail"
        |    )
        |}
        |```
        |
        |Use `activityReporter.recordActivity(byteDelta=..., eventDelta=...)` only for long-lived work that
        |cannot use the managed process runner. `progressReporter` is still for completion progress; Ipek
        |never treats an unchanged progress value as a stall.
        |
        |### Threading / Coroutine Dispatchers (IMPORTANT)
        |The `execute()` function is called as a `suspend` function, but blocking I/O operations (HTTP requests, file reads/writes) will block the calling thread unless you switch dispatchers. **Always wrap blocking operations with `withContext(Dispatchers.IO)`.**
        |
        |```kotlin
        |import kotlinx.coroutines.Dispatchers
        |import kotlinx.coroutines.withContext
        |
        |// For I/O-heavy workers, wrap the entire execute body:
        |override suspend fun execute(context: ExecutionContext): ExecutionResult = withContext(Dispatchers.IO) {
        |    // All blocking I/O runs on the IO thread pool
        |    val content = File("input.txt").readText()
        |    // ...
        |}
        |
        |// Or wrap individual blocking calls:
        |override suspend fun execute(context: ExecutionContext): ExecutionResult {
        |    val content = withContext(Dispatchers.IO) { File("input.txt").readText() }
        |    // ...
        |}
        |```
        |
        |**Rules:**
        |- Use `withContext(Dispatchers.IO)` for: HTTP calls, file reads/writes, database queries, any blocking API
        |- Use `withContext(Dispatchers.Default)` for: CPU-intensive work (image processing, large data parsing)
        |- Never call blocking APIs (e.g., `HttpClient.send()`, `File.readText()`) directly without a dispatcher switch
        """.trimMargin()

        /**
         * Shows each annotation with every argument spelled out. The prose requires output path
         * values to be relative to the output folder and a requiredWhenParameter to name an
         * existing parameter. This text contains no template syntax, so unlike reference and
         * example it needs no dollar escapes.
         */
        private val annotationsText = """
        |## Annotation Reference
        |
        |### @WorkerPlugin (required - marks the worker class)
        |```kotlin
        |@WorkerPlugin(
        |    id = "com.example.my-plugin",        // Unique identifier (use reverse domain)
        |    name = "My Plugin",                   // Display name in UI
        |    description = "What it does",         // Description for users
        |    icon = "auto_awesome",                // Material icon name
        |    color = 0xFF3B82F6,                   // Hex color (ARGB)
        |    category = "Processing",              // Category for grouping
        |    usesDatastore = false                 // true = declares Project DB access (context.projectDatastore)
        |)
        |```
        |
        |### @WorkerInput / @WorkerOutput (required for handoffs)
        |```kotlin
        |@WorkerInput(
        |    id = "images",
        |    label = "Images",
        |    description = "PNG/JPEG images to resize",
        |    kind = ArtifactKind.FILE,
        |    cardinality = ArtifactCardinality.MANY,
        |    acceptedFormats = ["image/png", "image/jpeg"],
        |    required = true,
        |    // Optional alternative: requiredWhenParameter = "mode", requiredWhenEquals = "CUSTOM"
        |    allowedSources = [
        |        InputSourceKind.USER_FILE,
        |        InputSourceKind.USER_FOLDER,
        |        InputSourceKind.WORKER_OUTPUT,
        |        InputSourceKind.PINNED_ARTIFACT
        |    ]
        |)
        |@WorkerOutput(
        |    id = "resized_images",
        |    label = "Resized Images",
        |    description = "Resized PNG files",
        |    kind = ArtifactKind.FILE,
        |    cardinality = ArtifactCardinality.MANY,
        |    producedFormats = ["image/png"],
        |    required = true,
        |    path = "resized"
        |)
        |```
        |
        |`path` must be relative to `context.outputFolder`. Do not use `..`, absolute paths, home directories, or temp folders for declared output artifacts. Set output `required = false` only for action-style workers whose useful result is a side effect, such as posting to Linear, and that may legitimately emit no file.
        |
        |For a configuration-dependent input, set `required = false` and provide both
        |`requiredWhenParameter = "parameterPropertyName"` and `requiredWhenEquals = "serializedValue"`.
        |The referenced parameter must exist. When the condition matches, Ipek treats the port exactly like
        |an ordinary required input everywhere, including the canvas, preflight, prepared run, and executor.
        |
        |### Parameter Annotations (add to class properties)
        |
        |**@StringParam** - Text input
        |```kotlin
        |@StringParam(
        |    name = "API Key",
        |    description = "Your API key",
        |    defaultValue = "",
        |    password = true,          // Hide input
        |    multiline = false,        // Single line
        |    required = true,
        |    order = 1
        |)
        |var apiKey: String = ""
        |```
        |
        |**@IntParam** - Integer input
        |```kotlin
        |@IntParam(
        |    name = "Width",
        |    description = "Target width in pixels",
        |    defaultValue = 800,
        |    min = "1",
        |    max = "8000",
        |    order = 2
        |)
        |var width: Int = 800
        |```
        |
        |**@BooleanParam** - Toggle
        |```kotlin
        |@BooleanParam(
        |    name = "Enable Feature",
        |    description = "Turn on/off",
        |    defaultValue = true,
        |    trueLabel = "Enabled",
        |    falseLabel = "Disabled",
        |    order = 3
        |)
        |var enabled: Boolean = true
        |```
        |
        |**@EnumParam** - Dropdown selection
        |```kotlin
        |enum class OutputFormat { PNG, JPEG, WEBP }
        |
        |@EnumParam(
        |    name = "Format",
        |    description = "Output format",
        |    defaultValue = "PNG",
        |    order = 4
        |)
        |var format: OutputFormat = OutputFormat.PNG
        |```
        |Both enum-typed and `String`-typed properties bind. An enum property receives the constant whose name matches the stored value; a stored value that matches no constant fails the worker with the allowed values listed. A `String` property with `options = ["PNG", "JPEG"]` is the simplest form.
        |
        |**@FloatParam** - Decimal input
        |```kotlin
        |@FloatParam(
        |    name = "Scale",
        |    description = "Scale factor",
        |    defaultValue = 1.0f,
        |    min = 0.1f,
        |    max = 10.0f,
        |    order = 5
        |)
        |var scale: Float = 1.0f
        |```
        |A `Double` property (`var threshold: Double = 0.3`) is also accepted by `@FloatParam`; prefer it for thresholds compared in Project DB SQL.
        |
        |### Conditional Visibility
        |```kotlin
        |@ShowIf(property = "format", equals = "JPEG")
        |@IntParam(name = "Quality", defaultValue = 90, min = "1", max = "100")
        |var jpegQuality: Int = 90
        |```
        """.trimMargin()

        /**
         * A full worker source file returned as documentation; its package, imports and class are
         * text only and are never compiled as part of this module. Its templates use the same
         * escape, so the logger line renders as "${fresh.size} of ${posts.size} posts are new
         * ($mode)". The prose before the code lists what the example leaves out (try/catch,
         * mkdirs, manual JSON accessors), so adding any of those to the code would contradict its
         * own description.
         */
        private val exampleText = """
        |## Complete Example: New Post Filter (a data worker)
        |
        |Reads a JSON array from an input port into `@Serializable` classes, keeps the posts no earlier run has seen
        |(tracked in a Project DB table this worker owns), and writes the survivors as JSON. Note what it leaves out:
        |no try/catch (Ipek reports an exception from `execute` with its message), no `mkdirs()` (`outputPath`
        |creates the folder), and no hand-written JSON accessors.
        |
        |```kotlin
        |package com.example.newpostfilter
        |
        |import com.quameren.workerplugin.sdk.ExecutionContext
        |import com.quameren.workerplugin.sdk.ExecutionResult
        |import com.quameren.workerplugin.sdk.WorkerExecutor
        |import com.quameren.workerplugin.sdk.annotations.EnumParam
        |import com.quameren.workerplugin.sdk.annotations.IntParam
        |import com.quameren.workerplugin.sdk.annotations.WorkerInput
        |import com.quameren.workerplugin.sdk.annotations.WorkerOutput
        |import com.quameren.workerplugin.sdk.annotations.WorkerPlugin
        |import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
        |import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
        |import com.quameren.workerplugin.sdk.domain.ArtifactKind
        |import kotlinx.coroutines.Dispatchers
        |import kotlinx.coroutines.withContext
        |import kotlinx.serialization.Serializable
        |import kotlinx.serialization.encodeToString
        |import kotlinx.serialization.json.Json
        |
        |@Serializable
        |data class Post(val id: String, val author: String, val text: String, val likes: Int = 0)
        |
        |@WorkerPlugin(
        |    id = "com.example.new-post-filter",
        |    name = "New Post Filter",
        |    description = "Keeps posts that no earlier run has seen and that reach a like threshold",
        |    icon = "filter_alt",
        |    color = 0xFF3B82F6,
        |    category = "Data",
        |    usesDatastore = true
        |)
        |@WorkerInput(
        |    id = "posts",
        |    label = "Posts",
        |    description = "JSON array of posts",
        |    kind = ArtifactKind.FILE,
        |    cardinality = ArtifactCardinality.SINGLE,
        |    acceptedFormats = ["application/json"]
        |)
        |@WorkerOutput(
        |    id = "new_posts",
        |    label = "New posts",
        |    description = "JSON array of the posts not seen before",
        |    kind = ArtifactKind.FILE,
        |    cardinality = ArtifactCardinality.SINGLE,
        |    producedFormats = ["application/json"],
        |    path = "new-posts.json"
        |)
        |class NewPostFilterWorker : WorkerExecutor {
        |    @IntParam(name = "Minimum likes", description = "Skip posts with fewer likes", defaultValue = 0, min = "0", max = "100000", order = 1)
        |    var minLikes: Int = 0
        |
        |    @EnumParam(name = "Mode", description = "LIVE records the posts as seen; DRY_RUN only reports them", options = ["LIVE", "DRY_RUN"], defaultValue = "LIVE", order = 2)
        |    var mode: String = "LIVE"
        |
        |    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
        |
        |    override suspend fun execute(context: ExecutionContext): ExecutionResult = withContext(Dispatchers.IO) {
        |        val posts = json.decodeFromString<List<Post>>(context.inputFile("posts").readText())
        |        val ds = context.projectDatastore
        |        ds.migrate(DatastoreMigration(1, "seen posts", "CREATE TABLE npf_seen_post(post_id TEXT PRIMARY KEY, seen_at INTEGER NOT NULL)"))
        |        val seen = ds.query("SELECT post_id FROM npf_seen_post").rows.mapNotNull { it.string("post_id") }.toSet()
        |        val fresh = posts.filter { it.id !in seen && it.likes >= minLikes }
        |        if (mode == "LIVE" && fresh.isNotEmpty()) {
        |            val now = System.currentTimeMillis()
        |            ds.executeBatch("INSERT OR IGNORE INTO npf_seen_post(post_id, seen_at) VALUES (?, ?)", fresh.map { listOf(it.id, now) })
        |        }
        |        context.outputPath("new_posts").writeText(json.encodeToString(fresh))
        |        context.logger.info("${'$'}{fresh.size} of ${'$'}{posts.size} posts are new (${'$'}mode)")
        |        ExecutionResult.Success(message = "${'$'}{fresh.size} new posts", filesProcessed = posts.size)
        |    }
        |}
        |```
        """.trimMargin()

        /**
         * A build script template returned as text; nothing in it runs here.
         * System.currentTimeMillis() is therefore evaluated only when a generated build runs,
         * giving each built jar its own Build-Timestamp. The SDK version appears both in the
         * compileOnly jar file name and in the SDK-Version attribute, so changing it means editing
         * both places. The SDK is declared compileOnly and also excluded inside shadowJar, which
         * keeps it out of the packaged plugin jar.
         */
        private val gradleText = """
        |## build.gradle.kts Template
        |
        |When generating build.gradle.kts, use this template and add any required dependencies:
        |
        |```kotlin
        |// build.gradle.kts
        |plugins {
        |    kotlin("jvm") version "2.2.21"
        |    id("com.gradleup.shadow") version "8.3.5"
        |    kotlin("plugin.serialization") version "2.2.21"
        |}
        |
        |group = "com.example"
        |version = "1.0.0"
        |
        |repositories {
        |    mavenCentral()
        |    google()
        |}
        |
        |dependencies {
        |    // Worker SDK (provided by host app - don't bundle)
        |    compileOnly(files("../workerplugin-sdk/build/libs/workerplugin-sdk-3.4.0.jar"))
        |
        |    // Kotlinx serialization (if needed for JSON)
        |    implementation("org.jetbrains.kotlinx:kotlinx-serialization-json:1.7.3")
        |
        |    // Ktor client (if making HTTP requests)
        |    implementation("io.ktor:ktor-client-core:3.0.3")
        |    implementation("io.ktor:ktor-client-cio:3.0.3")
        |    implementation("io.ktor:ktor-client-content-negotiation:3.0.3")
        |    implementation("io.ktor:ktor-serialization-kotlinx-json:3.0.3")
        |
        |    // ADD YOUR DEPENDENCIES HERE
        |    // e.g., implementation("org.apache.pdfbox:pdfbox:3.0.0")
        |}
        |
        |kotlin {
        |    jvmToolchain(21)
        |}
        |
        |tasks.shadowJar {
        |    archiveBaseName.set("ipek-worker-YOUR-PLUGIN-NAME")
        |    archiveClassifier.set("")
        |
        |    manifest {
        |        attributes(
        |            "WorkerPlugin-Class" to "com.example.YourWorkerClass",
        |            "WorkerPlugin-Id" to "com.example.your-worker-id",
        |            "WorkerPlugin-Version" to "1.0.0",
        |            "WorkerPlugin-Name" to "Your Worker Name",
        |            "WorkerPlugin-Category" to "General",
        |            "SDK-Version" to "3.4.0",
        |            // Set to "true" when @WorkerPlugin declares usesDatastore = true. Ipek's own build
        |            // derives this from the source; a manual build must keep the two in agreement.
        |            "WorkerPlugin-UsesDatastore" to "false",
        |            "Build-Timestamp" to System.currentTimeMillis()
        |        )
        |    }
        |
        |    // Exclude SDK (provided by host)
        |    dependencies {
        |        exclude(dependency("com.quameren.workerplugin:workerplugin-sdk"))
        |    }
        |}
        |```
        """.trimMargin()
    }
}
