/*
 * Checks a list of declarative test assertions against a worker run's final status and its output
 * manifest, giving one pass/fail result with a readable message per assertion. evaluateAll wraps
 * each call to evaluate, which dispatches on the assertion subtype. Artifact lookups go through
 * artifactsForPort and findArtifactByGlob, which match globs against the file name of each entry's
 * runRelativePath, while file contents are read from the entry's path. Text, regex and JSON checks
 * all read through readArtifactText, so the byte cap applies to each of them. Regex matching runs
 * on one daemon thread shared by every instance through the companion object, and the caller waits
 * on it with a timeout.
 */
package com.quameren.desktop.domain.usecases.workertest

import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Evaluates [WorkerTestAssertion]s against the final [WorkerTestExecutionStatus]
 * and the captured worker output.
 *
 * Policy:
 * - All file reads are bounded by [maxFileBytes]; larger files are treated as unreadable.
 * - Regex patterns longer than [maxRegexLength] are rejected up front and the
 *   evaluation itself runs on an interruptible char-sequence with a hard
 *   [regexTimeoutMillis] timeout.
 * - A single broken assertion yields a failed result with a readable message; it
 *   never crashes the whole test run.
 */
class WorkerTestEvaluator(
    private val maxFileBytes: Long = 1_048_576,
    private val maxTextChars: Int = 262_144,
    private val maxRegexLength: Int = 512,
    private val regexTimeoutMillis: Long = 250,
) {
    /**
     * Shared parser for both artifact contents and the assertion's expectedJson, so both sides
     * become comparable JsonElement trees.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Results keep the order and size of the input list. runCatching turns any exception from
     * evaluate into a failed result carrying the exception message, or the class name when the
     * message is null, so later assertions still run.
     */
    fun evaluateAll(
        assertions: List<WorkerTestAssertion>,
        status: WorkerTestExecutionStatus,
        manifest: WorkerOutputManifest?,
    ): List<WorkerTestAssertionResult> = assertions.map { assertion ->
        runCatching { evaluate(assertion, status, manifest) }
            .getOrElse { error ->
                WorkerTestAssertionResult(
                    type = assertionTypeName(assertion),
                    passed = false,
                    message = "Assertion could not be evaluated: ${error.message ?: error::class.simpleName}",
                )
            }
    }

    /**
     * The when is exhaustive over the assertion subtypes. A missing manifest, port or artifact
     * gives a failed result instead of an exception.
     */
    private fun evaluate(
        assertion: WorkerTestAssertion,
        status: WorkerTestExecutionStatus,
        manifest: WorkerOutputManifest?,
    ): WorkerTestAssertionResult = when (assertion) {
        is WorkerTestAssertion.StatusIs -> buildResult(
            assertion,
            passed = status == assertion.status,
            message = "Expected status ${assertion.status}, got $status.",
        )
        is WorkerTestAssertion.PortArtifactCount -> {
            // A null manifest or an unknown port yields an empty list, so count is 0 and only a
            // min of 0 can pass.
            val artifacts = artifactsForPort(manifest, assertion.portId)
            val count = artifacts.size
            val meetsMin = count >= assertion.min
            // A null max means no upper bound; with min 1 and max 3, four artifacts fail on
            // meetsMax.
            val meetsMax = assertion.max?.let { count <= it } ?: true
            buildResult(
                assertion,
                passed = meetsMin && meetsMax,
                message = "Port '${assertion.portId}' produced $count artifact(s); expected ${describeCountRange(assertion.min, assertion.max)}.",
            )
        }
        is WorkerTestAssertion.ArtifactNameMatches -> {
            // Only the last path component is matched, case-insensitively; for example, glob
            // "*.json" matches "sub/Result.JSON".
            val matcher = globToRegex(assertion.glob)
            val matched = artifactsForPort(manifest, assertion.portId)
                .count { artifact -> matcher.matches(File(artifact.runRelativePath).name) }
            buildResult(
                assertion,
                passed = matched >= assertion.minMatches,
                message = "Port '${assertion.portId}' had $matched artifact name(s) matching '${assertion.glob}'; expected at least ${assertion.minMatches}.",
            )
        }
        is WorkerTestAssertion.TextContains -> {
            // Only the first matching artifact in manifest order is checked, even if a later one
            // would contain the text.
            val artifact = findArtifactByGlob(manifest, assertion.portId, assertion.artifactGlob)
            if (artifact == null) {
                notFoundResult(assertion, assertion.portId, assertion.artifactGlob)
            } else {
                // The whole file is searched here; the maxTextChars cut is applied only in the
                // regex branch.
                val text = readArtifactText(artifact)
                // A null text (missing, oversized or unreadable file) counts as not containing.
                val contains = text?.contains(assertion.text) == true
                buildResult(
                    assertion,
                    passed = contains,
                    message = if (text == null) {
                        "Artifact '${artifact.runRelativePath}' could not be read as text."
                    } else {
                        "Artifact '${artifact.runRelativePath}' ${if (contains) "contains" else "does not contain"} the expected text."
                    },
                )
            }
        }
        is WorkerTestAssertion.TextRegex -> if (assertion.regex.length > maxRegexLength) {
            // The length check runs before any lookup or read, so an over-long pattern fails
            // without touching the artifact.
            buildResult(
                assertion,
                passed = false,
                message = "Regex pattern exceeds $maxRegexLength characters.",
            )
        } else {
            val artifact = findArtifactByGlob(manifest, assertion.portId, assertion.artifactGlob)
            if (artifact == null) {
                notFoundResult(assertion, assertion.portId, assertion.artifactGlob)
            } else {
                // Bounds the input the regex engine walks; with the defaults, a match starting
                // after the first 262,144 characters is not found.
                val text = readArtifactText(artifact)?.take(maxTextChars)
                // find() is used, so an unanchored pattern may match anywhere in the text.
                val evaluation = text?.let { matchRegexWithTimeout(assertion.regex, it) }
                val matched = evaluation?.matched == true
                buildResult(
                    assertion,
                    passed = matched,
                    message = when {
                        text == null -> "Artifact '${artifact.runRelativePath}' could not be read as text."
                        // An invalid pattern is not reported separately: it ends in the generic
                        // exception path of matchRegexWithTimeout and shows as "does not match".
                        evaluation?.timedOut == true -> "Regex evaluation exceeded $regexTimeoutMillis ms."
                        else -> "Artifact '${artifact.runRelativePath}' ${if (matched) "matches" else "does not match"} the expected pattern."
                    },
                )
            }
        }
        is WorkerTestAssertion.JsonPointerExists -> {
            val artifact = findArtifactByGlob(manifest, assertion.portId, assertion.artifactGlob)
            if (artifact == null) {
                notFoundResult(assertion, assertion.portId, assertion.artifactGlob)
            } else {
                // Null both for unreadable files and for non-JSON text; both cases report "is not
                // valid JSON".
                val tree = parseArtifactJson(artifact)
                // A JSON null value resolves to JsonNull, not Kotlin null, so the pointer counts
                // as existing.
                val resolved = tree?.let { resolveJsonPointer(it, assertion.pointer) }
                buildResult(
                    assertion,
                    passed = resolved != null,
                    message = when {
                        tree == null -> "Artifact '${artifact.runRelativePath}' is not valid JSON."
                        resolved == null -> "JSON pointer '${assertion.pointer}' was not found in '${artifact.runRelativePath}'."
                        else -> "JSON pointer '${assertion.pointer}' exists in '${artifact.runRelativePath}'."
                    },
                )
            }
        }
        is WorkerTestAssertion.JsonPointerEquals -> {
            val artifact = findArtifactByGlob(manifest, assertion.portId, assertion.artifactGlob)
            if (artifact == null) {
                notFoundResult(assertion, assertion.portId, assertion.artifactGlob)
            } else {
                val tree = parseArtifactJson(artifact)
                val resolved = tree?.let { resolveJsonPointer(it, assertion.pointer) }
                // A malformed expectedJson becomes null here and fails the assertion, but only
                // after the artifact was found and read.
                val expected = runCatching { json.parseToJsonElement(assertion.expectedJson) }.getOrNull()
                // JsonElement equality is structural, and numbers compare by their literal text,
                // so 1 and 1.0 are not equal.
                val equal = resolved != null && expected != null && resolved == expected
                buildResult(
                    assertion,
                    passed = equal,
                    message = when {
                        // The order of branches decides which failure is reported: an unreadable
                        // artifact wins over a bad expected value.
                        tree == null -> "Artifact '${artifact.runRelativePath}' is not valid JSON."
                        expected == null -> "Expected value is not valid JSON."
                        resolved == null -> "JSON pointer '${assertion.pointer}' was not found in '${artifact.runRelativePath}'."
                        equal -> "JSON pointer '${assertion.pointer}' matches the expected value."
                        else -> "JSON pointer '${assertion.pointer}' has a different value (${describeJson(resolved)})."
                    },
                )
            }
        }
    }

    /**
     * Normal results and the fallback in evaluateAll both take their type label from
     * assertionTypeName, so the labels stay consistent.
     */
    private fun buildResult(
        assertion: WorkerTestAssertion,
        passed: Boolean,
        message: String,
    ): WorkerTestAssertionResult = WorkerTestAssertionResult(assertionTypeName(assertion), passed, message)

    private fun notFoundResult(
        assertion: WorkerTestAssertion,
        portId: String,
        glob: String,
    ): WorkerTestAssertionResult = buildResult(
        assertion,
        passed = false,
        message = "No artifact on port '$portId' matched '$glob'.",
    )

    /**
     * The chained safe calls make a missing manifest, port or artifact list all collapse to an
     * empty list.
     */
    private fun artifactsForPort(manifest: WorkerOutputManifest?, portId: String): List<OutputArtifactEntry> =
        manifest?.outputsByPort?.get(portId)?.artifacts ?: emptyList()

    /**
     * The glob is compiled again on every call.
     */
    private fun findArtifactByGlob(
        manifest: WorkerOutputManifest?,
        portId: String,
        glob: String,
    ): OutputArtifactEntry? {
        val matcher = globToRegex(glob)
        return artifactsForPort(manifest, portId).firstOrNull { artifact ->
            matcher.matches(File(artifact.runRelativePath).name)
        }
    }

    /**
     * The size check compares bytes before reading. readText decodes as UTF-8 by default, so the
     * string may hold fewer chars than the file has bytes.
     */
    private fun readArtifactText(artifact: OutputArtifactEntry): String? {
        val file = File(artifact.path)
        // Directories and missing files return null before length() is consulted.
        if (!file.isFile) return null
        if (file.length() > maxFileBytes) return null
        return runCatching { file.readText() }.getOrNull()
    }

    private fun parseArtifactJson(artifact: OutputArtifactEntry): JsonElement? {
        val text = readArtifactText(artifact) ?: return null
        return runCatching { json.parseToJsonElement(text) }.getOrNull()
    }

    /**
     * timedOut tells a timeout apart from a non-match or an error, all of which carry
     * matched=false.
     */
    private data class RegexEvaluation(val matched: Boolean, val timedOut: Boolean = false)

    /**
     * The executor has one thread, so this task may queue behind another evaluation still running,
     * and that wait counts toward regexTimeoutMillis.
     */
    private fun matchRegexWithTimeout(regex: String, text: String): RegexEvaluation {
        val task = regexExecutor.submit<Boolean> {
            Pattern.compile(regex).matcher(InterruptibleCharSequence(text)).find()
        }
        return try {
            RegexEvaluation(
                matched = task.get(regexTimeoutMillis, TimeUnit.MILLISECONDS),
            )
        } catch (_: TimeoutException) {
            // cancel(true) interrupts the worker thread, and InterruptibleCharSequence then throws
            // on its next character read, which frees the thread for later tasks.
            task.cancel(true)
            RegexEvaluation(matched = false, timedOut = true)
        } catch (_: Exception) {
            task.cancel(true)
            RegexEvaluation(matched = false)
        }
    }

    /**
     * An empty pointer selects the whole document, and any other pointer must start with "/".
     */
    private fun resolveJsonPointer(element: JsonElement, pointer: String): JsonElement? {
        if (pointer.isEmpty()) return element
        if (!pointer.startsWith("/")) return null
        // A lone "/" gives one empty segment, which looks up the key "" in an object.
        val segments = pointer.removePrefix("/").split("/")
        var current: JsonElement = element
        for (rawSegment in segments) {
            // "~1" is decoded before "~0", so "~01" becomes the literal key "~1" and not "/"; for
            // example, "/a~1b/0" reads key "a/b", then index 0.
            val segment = rawSegment.replace("~1", "/").replace("~0", "~")
            current = when (val node = current) {
                is JsonObject -> node[segment] ?: return null
                is JsonArray -> {
                    // Non-numeric segments fail here, and negative indices fail in getOrNull.
                    val index = segment.toIntOrNull() ?: return null
                    node.getOrNull(index) ?: return null
                }
                else -> return null
            }
        }
        return current
    }

    private fun describeJson(element: JsonElement): String = when (element) {
        is JsonObject -> "object with ${element.size} field(s)"
        is JsonArray -> "array of ${element.size} item(s)"
        else -> "scalar"
    }

    /**
     * For example, min 2 with max 2 gives "exactly 2", and min 1 with max 3 gives "at least 1 and
     * at most 3".
     */
    private fun describeCountRange(min: Int, max: Int?): String = when {
        max != null && max == min -> "exactly $min"
        max != null -> "at least $min and at most $max"
        else -> "at least $min"
    }

    /**
     * Only * and ? are special, and every other character, including [ and {, is escaped
     * literally; for example, "out?.txt" matches "OUT1.TXT" because of IGNORE_CASE.
     */
    private fun globToRegex(glob: String): Regex {
        val pattern = buildString {
            append('^')
            for (char in glob) {
                when (char) {
                    '*' -> append(".*")
                    '?' -> append('.')
                    else -> append(Regex.escape(char.toString()))
                }
            }
            append('$')
        }
        return Regex(pattern, RegexOption.IGNORE_CASE)
    }

    private fun assertionTypeName(assertion: WorkerTestAssertion): String = when (assertion) {
        is WorkerTestAssertion.StatusIs -> "status_is"
        is WorkerTestAssertion.PortArtifactCount -> "port_artifact_count"
        is WorkerTestAssertion.ArtifactNameMatches -> "artifact_name_matches"
        is WorkerTestAssertion.TextContains -> "text_contains"
        is WorkerTestAssertion.TextRegex -> "text_regex"
        is WorkerTestAssertion.JsonPointerExists -> "json_pointer_exists"
        is WorkerTestAssertion.JsonPointerEquals -> "json_pointer_equals"
    }

    /** Wraps the input so regex cancellation (interrupt) actually stops matching. */
    private class InterruptibleCharSequence(private val source: CharSequence) : CharSequence {
        override val length: Int get() = source.length
        /**
         * Every character access checks the interrupt flag, and the regex engine reads characters
         * throughout matching, so an interrupt stops even heavy backtracking.
         */
        override fun get(index: Int): Char {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Regex evaluation cancelled")
            }
            return source[index]
        }
        /**
         * Sub-sequences stay wrapped so the interrupt check keeps working on them.
         */
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            InterruptibleCharSequence(source.subSequence(startIndex, endIndex))
        override fun toString(): String = source.toString()
    }

    companion object {
        /**
         * As a daemon, the thread does not keep the JVM alive. Because it lives in the companion
         * object, all evaluator instances share it.
         */
        private val regexExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ipek-worker-test-regex").apply { isDaemon = true }
        }
    }
}
