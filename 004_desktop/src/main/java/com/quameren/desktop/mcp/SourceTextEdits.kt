/*
 * Turns a JSON tool payload into a list of find/replace edits and applies them, one after another,
 * to a string held in memory. parse accepts either an edits array or top-level find/replace
 * fields, never both, and rejects malformed input with IllegalArgumentException. apply then runs
 * each edit against the output of the previous one. Before replacing, it counts non-overlapping
 * matches, so a missing or ambiguous match throws SourceTextEditException and no edited text is
 * returned.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Applies sequential find/replace edits to file content in memory. The payload is either an `edits`
 * array of `{find, replace, replaceAll?}` or a single set of `find`/`replace`/`replaceAll` fields.
 * Throws [IllegalArgumentException] on a malformed payload and [SourceTextEditException] when an
 * edit cannot be applied.
 */
object SourceTextEdits {
    /**
     * Upper bound on the length of the edits array; the single-edit form is a list of one and is
     * not checked against it.
     */
    const val MaxEdits = 50

    fun parse(json: JsonObject, toolName: String): List<SourceTextEdit> {
        val editsElement: JsonElement? = json["edits"]
        // Either key alone selects the single-edit form; if the other key is missing, the payload
        // fails with "requires find" or "requires replace".
        val hasSingleEditFields = json.containsKey("find") || json.containsKey("replace")

        if (editsElement != null && hasSingleEditFields) {
            throw IllegalArgumentException("$toolName takes either edits or find/replace, not both.")
        }

        if (editsElement == null) {
            if (!hasSingleEditFields) {
                throw IllegalArgumentException("$toolName requires edits, or find and replace.")
            }

            // replaceAll falls back to false when it is absent, not a primitive, or not readable
            // as a boolean.
            return listOf(
                SourceTextEdit(
                    find = json.text("find") ?: throw IllegalArgumentException("$toolName requires find."),
                    replace = json.text("replace") ?: throw IllegalArgumentException("$toolName requires replace."),
                    replaceAll = (json["replaceAll"] as? JsonPrimitive)?.booleanOrNull ?: false,
                ),
            )
        }

        val array = editsElement as? JsonArray
            ?: throw IllegalArgumentException("edits must be an array of {find, replace, replaceAll?}.")

        // An empty array or one with too many entries is rejected; for example, 51 entries fail
        // with "got 51".
        if (array.isEmpty() || array.size > MaxEdits) {
            throw IllegalArgumentException("edits must contain 1 to $MaxEdits entries; got ${array.size}.")
        }

        return array.mapIndexed { index, element ->
            val editObject = element as? JsonObject
                ?: throw IllegalArgumentException("edits[$index] must be an object.")

            // Misspelled keys such as replace_all are reported, in sorted order, rather than
            // silently ignored.
            val unknownKeys = editObject.keys - setOf("find", "replace", "replaceAll")
            if (unknownKeys.isNotEmpty()) {
                throw IllegalArgumentException(
                    "edits[$index] has unknown key(s) ${unknownKeys.sorted().joinToString()}; accepted: find, replace, replaceAll.",
                )
            }

            // find and replace must be JSON strings, so a number or null fails here. An empty find
            // passes parse and is rejected later by apply.
            SourceTextEdit(
                find = editObject.text("find") ?: throw IllegalArgumentException("edits[$index] requires find."),
                replace = editObject.text("replace") ?: throw IllegalArgumentException("edits[$index] requires replace."),
                replaceAll = (editObject["replaceAll"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }
    }

    /**
     * Applies [edits] in order against [source] and returns the edited text. Each find must match
     * the then-current content exactly once unless `replaceAll` is set. [path] is used only in the
     * error messages.
     */
    fun apply(source: String, edits: List<SourceTextEdit>, path: String): String {
        // content carries the result of each earlier edit, so later finds are matched against the
        // already-changed text.
        var content = source

        for ((index, edit) in edits.withIndex()) {
            // An empty find would match at every position, so it is refused before counting.
            if (edit.find.isEmpty()) {
                throw SourceTextEditException("Edit $index: find must not be empty.", index, 0)
            }

            val occurrences = occurrencesOf(content, edit.find)
            // A find text containing the redaction placeholder can never match the file, so the
            // error says so explicitly.
            val redactionNote = if (edit.find.contains("[REDACTED]")) {
                " The find text contains [REDACTED], which is a masked credential literal and never matches the file; patch around the masked text."
            } else {
                ""
            }
            when {
                occurrences == 0 -> throw SourceTextEditException(
                    message = "Edit $index: the find text was not found in $path${if (index > 0) " (after the earlier edits in this call)" else ""}.$redactionNote Nothing was written.",
                    editIndex = index,
                    matchCount = 0,
                )

                // For example, find "a" in "aXa" counts 2. Without replaceAll this throws; with
                // it, both occurrences are replaced.
                occurrences > 1 && !edit.replaceAll -> throw SourceTextEditException(
                    message = "Edit $index: the find text matched $occurrences places in $path; it must match exactly once. Include more surrounding text, or set replaceAll=true to change all $occurrences. Nothing was written.",
                    editIndex = index,
                    matchCount = occurrences,
                )

                else -> content = if (edit.replaceAll) {
                    // Both the String overloads of replace and replaceFirst treat find literally,
                    // not as a regex.
                    content.replace(edit.find, edit.replace)
                } else {
                    content.replaceFirst(edit.find, edit.replace)
                }
            }
        }

        return content
    }

    /**
     * The search resumes after each match, so overlaps are not counted: "aa" in "aaa" counts 1.
     * The loop only ends because apply never passes an empty find.
     */
    private fun occurrencesOf(text: String, find: String): Int {
        var count = 0
        var index = text.indexOf(find)
        while (index >= 0) {
            count++
            index = text.indexOf(find, startIndex = index + find.length)
        }
        return count
    }

    /**
     * Returns null when the key is missing, holds an object or array, or holds a non-string
     * primitive such as 5, true or null.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
