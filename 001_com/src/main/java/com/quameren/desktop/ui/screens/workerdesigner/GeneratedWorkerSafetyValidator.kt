/*
 * Reviews a generated worker before use: its source text, its parsed @WorkerPlugin schema and,
 * optionally, its build.gradle.kts. The result is a GeneratedWorkerSafetyReport made of coded
 * ERROR or WARNING issues. validate runs the checks in a fixed order and adds to one list, and a
 * missing schema stops it after a single issue. Most source checks match regular expressions
 * against the output of withoutKotlinComments, which drops comments and, for the datastore review,
 * can also blank out string contents. Output port paths are checked with java.nio path
 * normalization instead of text matching.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import java.io.File
import java.nio.file.Paths

class GeneratedWorkerSafetyValidator {
    /**
     * Never throws for a finding; every result goes into the report, in the order the checks run,
     * with no deduplication. One port can therefore produce several issues, for example a broad
     * output format plus an unsafe path.
     */
    fun validate(
        source: String,
        schema: WorkerPluginSchema?,
        buildGradle: String? = null
    ): GeneratedWorkerSafetyReport {
        val issues = mutableListOf<GeneratedWorkerSafetyIssue>()
        if (schema == null) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.MISSING_SCHEMA,
                GeneratedWorkerSafetySeverity.ERROR,
                "Generated worker source does not contain a parseable @WorkerPlugin schema."
            )
            // Every later check reads the schema, so the report here holds only MISSING_SCHEMA,
            // even when the source or build script would fail other checks.
            return GeneratedWorkerSafetyReport(issues)
        }

        val hasInputPorts = schema.inputPorts.isNotEmpty()
        val hasOutputPorts = schema.outputPorts.isNotEmpty()
        if (!hasInputPorts) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.MISSING_INPUT_PORTS,
                GeneratedWorkerSafetySeverity.WARNING,
                "Generated worker declares no explicit input ports; this is only valid for generator/fetcher workers."
            )
        }

        if (!hasOutputPorts) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.MISSING_OUTPUT_PORTS,
                GeneratedWorkerSafetySeverity.WARNING,
                "Generated worker declares no output ports; this is valid only for terminal/action workers that do not feed downstream workers."
            )
        }

        // filter selects ports and any stops at the first match, so a port gets one issue no
        // matter how many of its formats are broad.
        schema.inputPorts.filter { port -> port.acceptedFormats.any { it.isBroadFormat() } }
            .forEach { port ->
                issues += issue(
                    GeneratedWorkerSafetyIssueCode.BROAD_INPUT_FORMAT,
                    GeneratedWorkerSafetySeverity.WARNING,
                    "Input port '${port.id}' accepts a wildcard format; prefer a MIME type or ipek.* schema ID."
                )
            }

        schema.outputPorts.filter { port -> port.producedFormats.any { it.isBroadFormat() } }
            .forEach { port ->
                issues += issue(
                    GeneratedWorkerSafetyIssueCode.BROAD_OUTPUT_FORMAT,
                    GeneratedWorkerSafetySeverity.WARNING,
                    "Output port '${port.id}' produces a wildcard format; downstream validation will be weaker."
                )
            }

        // A blank path passes, and so does "reports/a.csv". "/tmp/x" and "a/../../b" fail, the
        // second because it normalizes to "../b".
        schema.outputPorts.filterNot { isSafeRelativeOutputPath(it.path) }
            .forEach { port ->
                issues += issue(
                    GeneratedWorkerSafetyIssueCode.INVALID_OUTPUT_PATH,
                    GeneratedWorkerSafetySeverity.ERROR,
                    "Output port '${port.id}' path '${port.path}' must be relative and stay inside the worker output folder."
                )
            }

        // Runs only when input ports are declared, so a worker with no ports can use the legacy
        // scan without this error.
        if (schema.inputPorts.isNotEmpty() && usesLegacyBroadInputScan(source)) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.LEGACY_INPUT_SCAN_WITH_EXPLICIT_PORTS,
                GeneratedWorkerSafetySeverity.ERROR,
                "Generated worker declares input ports but still appears to use removed broad-input APIs; use context.inputFiles(\"port\") or inputFolders(\"port\") instead."
            )
        }

        // A plain substring test: SDK-Version anywhere in the script passes, even inside a
        // comment. A null buildGradle skips the check.
        if (buildGradle != null && !buildGradle.contains("SDK-Version")) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.MISSING_SDK_VERSION,
                GeneratedWorkerSafetySeverity.ERROR,
                "Generated build.gradle.kts must write SDK-Version into the JAR manifest for compatibility checks."
            )
        }

        if (startsPrivateSubprocess(source)) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.UNMANAGED_SUBPROCESS,
                GeneratedWorkerSafetySeverity.WARNING,
                "Worker source starts a private subprocess. Prefer context.managedProcessRunner so Ipek can report byte/event activity, enforce stall and total timeouts, cancel the process tree, and persist liveness."
            )
        }

        // The datastore review runs last, so its issues always end the list.
        issues += reviewDatastoreUse(source, schema)

        return GeneratedWorkerSafetyReport(issues)
    }

    /**
     * Project-DB review: a generated worker must never open its own connection
     * to `datastore.db`, and its `usesDatastore` declaration must match its use
     * of `context.projectDatastore` in both directions.
     */
    private fun reviewDatastoreUse(source: String, schema: WorkerPluginSchema?): List<GeneratedWorkerSafetyIssue> {
        val issues = mutableListOf<GeneratedWorkerSafetyIssue>()
        // codeOnly blanks string contents, so a log message such as "DriverManager.getConnection"
        // does not fire a code pattern. values keeps string text, so the literal patterns can find
        // "jdbc:sqlite:" inside a string. Both views drop comments.
        val codeOnly = source.withoutKotlinComments(maskStrings = true)
        val values = source.withoutKotlinComments(maskStrings = false)

        val privateAccess = PRIVATE_DATABASE_CODE_PATTERNS.any { it.containsMatchIn(codeOnly) } ||
            PRIVATE_DATABASE_LITERAL_PATTERNS.any { it.containsMatchIn(values) }
        if (privateAccess) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.PRIVATE_DATABASE_ACCESS,
                GeneratedWorkerSafetySeverity.ERROR,
                "Worker source opens a database connection directly. Use context.projectDatastore instead: " +
                    "it enforces the SQL policy, records exact table-level provenance, writes the run receipt, " +
                    "and keeps schema ownership correct. A private JDBC connection to datastore.db bypasses all of that."
            )
        }

        // Because codeOnly masks strings, a ".projectDatastore" that appears only inside a string
        // literal does not count as use.
        val usesDatastore = DATASTORE_API_PATTERN.containsMatchIn(codeOnly)
        val declaresDatastore = schema?.metadata?.usesDatastore == true
        // With a null schema, declaresDatastore is false, so neither this issue nor
        // UNUSED_DATASTORE_DECLARATION can fire.
        if (usesDatastore && schema != null && !declaresDatastore) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.UNDECLARED_DATASTORE_USE,
                GeneratedWorkerSafetySeverity.ERROR,
                "Worker uses context.projectDatastore but does not declare usesDatastore = true on @WorkerPlugin. " +
                    "Every call would fail at runtime with undeclared_capability, and the canvas would not show the Project DB badge."
            )
        }
        if (declaresDatastore && !usesDatastore) {
            issues += issue(
                GeneratedWorkerSafetyIssueCode.UNUSED_DATASTORE_DECLARATION,
                GeneratedWorkerSafetySeverity.WARNING,
                "Worker declares usesDatastore = true but never uses context.projectDatastore. " +
                    "Remove the declaration so the Project DB badge keeps meaning something."
            )
        }
        return issues
    }

    private fun issue(
        code: GeneratedWorkerSafetyIssueCode,
        severity: GeneratedWorkerSafetySeverity,
        message: String
    ): GeneratedWorkerSafetyIssue = GeneratedWorkerSafetyIssue(code, severity, message)

    /**
     * Strips comments but keeps string contents, so a string literal containing "ProcessBuilder("
     * still triggers the warning. Only these two ways of starting a process are detected.
     */
    private fun startsPrivateSubprocess(source: String): Boolean {
        val code = source.withoutKotlinComments()
        return code.contains(Regex("""\bProcessBuilder\s*\("""))
                || code.contains(Regex("""\bRuntime\s*\.\s*getRuntime\s*\(\s*\)\s*\.\s*exec\s*\("""))
    }

    private fun ArtifactFormat.isBroadFormat(): Boolean {
        return id.isBlank() || id == "*/*" || id == "*"
    }

    /**
     * File.isAbsolute rejects absolute paths before normalization. A path that Paths.get cannot
     * parse throws, runCatching turns that into null, and the path is rejected. normalize removes
     * inner ".." steps, so "a/../b" becomes "b" and passes, and only a ".." that climbs above the
     * output folder survives to be rejected. The separator test also rejects rooted but
     * non-absolute paths such as "\x" on Windows.
     */
    private fun isSafeRelativeOutputPath(path: String): Boolean {
        val value = path.trim()
        if (value.isBlank()) return true
        if (File(value).isAbsolute) return false
        val normalized = runCatching { Paths.get(value).normalize() }.getOrNull() ?: return false
        return !normalized.isAbsolute &&
                !normalized.toString().startsWith(File.separator) &&
                normalized.none { it.toString() == ".." }
    }

    private fun usesLegacyBroadInputScan(source: String): Boolean {
        val code = source.withoutKotlinComments()
        // The lookahead matches property access to context.inputFolder but not a call
        // context.inputFolder(...). The trailing \b keeps inputFolders("port") from matching. The
        // other three tests are plain substrings.
        return code.contains(Regex("""\bcontext\.inputFolder\b(?!\s*\()"""))
                || code.contains("context.inputConfig")
                || code.contains("InputConfig.DirectFolder")
                || code.contains("InputConfig.ConnectedFolder")
    }

    /**
     * A single left-to-right scan in which at most one literal or comment state is active. The
     * string and comment states are checked before any comment start, so "//" inside a string is
     * kept. Comments are removed but their newlines are kept, so the output has as many lines as
     * the input. With maskStrings, characters inside regular and raw strings become spaces while
     * the quotes stay. Char literals are never masked.
     */
    internal fun String.withoutKotlinComments(maskStrings: Boolean = false): String = buildString {
        var index = 0
        var inLineComment = false
        var inBlockComment = false
        var inStringLiteral = false
        var inRawStringLiteral = false
        var inCharLiteral = false
        var stringEscaped = false

        while (index < this@withoutKotlinComments.length) {
            val current = this@withoutKotlinComments[index]
            val next = this@withoutKotlinComments.getOrNull(index + 1)

            // The newline that ends a line comment is written out, so the next line keeps its
            // place.
            if (inLineComment) {
                if (current == '\n') {
                    inLineComment = false
                    append(current)
                }
                index += 1
                continue
            }

            if (inBlockComment) {
                if (current == '*' && next == '/') {
                    inBlockComment = false
                    index += 2
                } else {
                    if (current == '\n') append(current)
                    index += 1
                }
                continue
            }

            if (inRawStringLiteral) {
                // Raw strings have no escapes, so only a triple quote closes them. With masking,
                // their newlines are kept and every other character becomes a space.
                if (current == '"' && next == '"' && this@withoutKotlinComments.getOrNull(index + 2) == '"') {
                    append("\"\"\"")
                    inRawStringLiteral = false
                    index += 3
                } else {
                    if (maskStrings) {
                        append(if (current == '\n') '\n' else ' ')
                    } else {
                        append(current)
                    }
                    index += 1
                }
                continue
            }

            if (inStringLiteral) {
                // When masking, every character except the unescaped closing quote becomes a
                // space. Traced on "a\"b": a, the backslash, the escaped quote and b each turn
                // into a space, so the output is a quote, four spaces and a quote.
                append(if (maskStrings && !(!stringEscaped && current == '"')) ' ' else current)
                if (stringEscaped) {
                    stringEscaped = false
                } else if (current == '\\') {
                    stringEscaped = true
                } else if (current == '"') {
                    inStringLiteral = false
                }
                index += 1
                continue
            }

            // Uses the same escape flag as strings, so '\'' closes only at the final quote. Its
            // characters are always copied unmasked.
            if (inCharLiteral) {
                append(current)
                if (stringEscaped) {
                    stringEscaped = false
                } else if (current == '\\') {
                    stringEscaped = true
                } else if (current == '\'') {
                    inCharLiteral = false
                }
                index += 1
                continue
            }

            if (current == '/' && next == '/') {
                inLineComment = true
                index += 2
                continue
            }

            if (current == '/' && next == '*') {
                inBlockComment = true
                index += 2
                continue
            }

            // The triple quote is tested before the single quote, so a raw string opener is not
            // read as an empty string followed by another quote.
            if (current == '"' && next == '"' && this@withoutKotlinComments.getOrNull(index + 2) == '"') {
                append("\"\"\"")
                inRawStringLiteral = true
                index += 3
                continue
            }

            if (current == '"') {
                append(current)
                inStringLiteral = true
                stringEscaped = false
                index += 1
                continue
            }

            if (current == '\'') {
                append(current)
                inCharLiteral = true
                stringEscaped = false
                index += 1
                continue
            }

            append(current)
            index += 1
        }
    }

    private companion object {
        /**
         * Matches any receiver followed by .projectDatastore, not only context, and is applied to
         * masked code.
         */
        val DATASTORE_API_PATTERN = Regex("""\.projectDatastore\b""")

        // Evaluated on comment-stripped, string-masked source, so the patterns
        // fire on code that reaches the database, not on its mention in a
        // comment or a log message.
        val PRIVATE_DATABASE_CODE_PATTERNS = listOf(
            Regex("""\bDriverManager\s*\.\s*getConnection\b"""),
            Regex("""\bjava\.sql\.(Connection|DriverManager|PreparedStatement|Statement|DataSource)\b"""),
            Regex("""\bimport\s+java\.sql\.(Connection|DriverManager|PreparedStatement|Statement|DataSource)\b"""),
            Regex("""\bimport\s+org\.sqlite\."""),
            Regex("""\bSQLiteDataSource\b""")
        )

        /**
         * Applied to comment-stripped but unmasked source, because these patterns look at string
         * contents. The last one needs datastore.db inside the same parentheses as a file or path
         * call, as in File(dir, "datastore.db"). It does not reach past a ")" that comes earlier
         * in the argument list.
         */
        val PRIVATE_DATABASE_LITERAL_PATTERNS = listOf(
            Regex("jdbc:sqlite:"),
            Regex("""[/\\]datastore\.db\b"""),
            Regex("""\b(?:File|Paths\.get|Path\.of|resolve|FileInputStream|FileOutputStream|RandomAccessFile|Files\.\w+)\s*\([^)]*\bdatastore\.db\b""")
        )
    }
}
