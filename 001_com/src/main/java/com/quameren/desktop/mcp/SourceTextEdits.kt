package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object SourceTextEdits {
    const val MaxEdits = 50

    /**
     * Parses the shared edit schema. `edits` (an ordered list) and the single-edit
     * `find` / `replace` pair are two spellings of the same list; supplying both is rejected
     * rather than silently choosing one.
     */
    fun parse(arguments: JsonObject, toolName: String): List<SourceTextEdit> {
        // Either key alone selects the single-edit form, so a lone replace is reported as missing
        // find.
        val singleEdit = "find" in arguments || "replace" in arguments
        val editsElement = arguments["edits"]
        if (editsElement != null && singleEdit) {
            throw IllegalArgumentException("$toolName takes either edits or find/replace, not both.")
        }
        if (editsElement == null) {
            if (!singleEdit) throw IllegalArgumentException("$toolName requires edits, or find and replace.")
            val find = arguments.string("find") ?: throw IllegalArgumentException("$toolName requires find.")
            val replace = arguments.string("replace")
                ?: throw IllegalArgumentException("$toolName requires replace.")
            // A missing or non-boolean replaceAll means false.
            val replaceAll = (arguments["replaceAll"] as? JsonPrimitive)?.booleanOrNull ?: false
            return listOf(SourceTextEdit(find, replace, replaceAll))
        }
        val edits = editsElement as? JsonArray
            ?: throw IllegalArgumentException("edits must be an array of {find, replace, replaceAll?}.")
        if (edits.isEmpty() || edits.size > MaxEdits) {
            throw IllegalArgumentException("edits must contain 1 to $MaxEdits entries; got ${edits.size}.")
        }
        return edits.mapIndexed { index, element ->
            val entry = element as? JsonObject
                ?: throw IllegalArgumentException("edits[$index] must be an object.")
            // Unknown keys are rejected so that a misspelt replaceAll is not silently read as
            // false.
            val unknown = entry.keys - setOf("find", "replace", "replaceAll")
            if (unknown.isNotEmpty()) {
                throw IllegalArgumentException(
                    "edits[$index] has unknown key(s) ${unknown.sorted().joinToString()}; " +
                        "accepted: find, replace, replaceAll."
                )
            }
            SourceTextEdit(
                find = entry.string("find") ?: throw IllegalArgumentException("edits[$index] requires find."),
                replace = entry.string("replace")
                    ?: throw IllegalArgumentException("edits[$index] requires replace."),
                replaceAll = (entry["replaceAll"] as? JsonPrimitive)?.booleanOrNull ?: false
            )
        }
    }

    /**
     * Applies [edits] in order to [source]. A find that is absent, or (without replaceAll) matches
     * more than once, rejects the whole call — nothing is returned half-applied. When the source
     * uses a single line-ending style, the find and replace texts are normalised to it.
     */
    fun apply(source: String, edits: List<SourceTextEdit>, path: String): String {
        var content = source
        edits.forEachIndexed { index, edit ->
            if (edit.find.isEmpty()) {
                throw SourceTextEditException("Edit $index: find must not be empty.", index, 0)
            }
            // Edits apply in order, so an earlier replacement is what a later edit's find faces.
            val ending = lineEndingOf(content)
            // If the find text is not present as given, try it converted to the file's line ending.
            val find = if (content.occurrencesOf(edit.find) > 0) {
                edit.find
            } else {
                ending?.let { edit.find.withLineEnding(it) } ?: edit.find
            }
            // The replace text is normalised even when the find matched as given, so inserted
            // lines follow the file's convention.
            val replace = ending?.let { edit.replace.withLineEnding(it) } ?: edit.replace
            val count = content.occurrencesOf(find)
            val masked = if ("[REDACTED]" in edit.find) {
                " The find text contains [REDACTED], which is a masked credential literal and " +
                    "never matches the file; patch around the masked text."
            } else {
                ""
            }
            // This hint is only given when the current content mixes endings, since no
            // normalisation was tried then.
            val mixed = if (ending == null && '\n' in edit.find) {
                " $path mixes CRLF and LF line endings, so a find spanning lines must use the " +
                    "exact endings of those lines."
            } else {
                ""
            }
            when {
                count == 0 -> throw SourceTextEditException(
                    "Edit $index: the find text was not found in $path" +
                        "${if (index > 0) " (after the earlier edits in this call)" else ""}." +
                        "$masked$mixed Nothing was written.",
                    index,
                    0
                )
                count > 1 && !edit.replaceAll -> throw SourceTextEditException(
                    "Edit $index: the find text matched $count places in $path; it must match " +
                        "exactly once. Include more surrounding text, or set replaceAll=true to " +
                        "change all $count. Nothing was written.",
                    index,
                    count
                )
                // replaceAll also accepts a single match; it replaces the same non-overlapping
                // matches that occurrencesOf counted.
                edit.replaceAll -> content = content.replace(find, replace)
                else -> content = content.replaceFirst(find, replace)
            }
        }
        return content
    }

    /**
     * The file's line-ending convention: "\n" when it has no "\r\n", "\r\n" when every line feed
     * is part of a "\r\n", null when it mixes them.
     */
    private fun lineEndingOf(text: String): String? {
        // "a\r\nb\r\n" gives crlf 2, lf 2, so "\r\n"; "a\r\nb\n" gives 1 and 2, so null. Text with
        // no line feed at all, including empty text, counts as "\n", and a lone '\r' is ignored.
        val crlf = text.occurrencesOf("\r\n")
        val lf = text.count { it == '\n' }
        return when {
            crlf == 0 -> "\n"
            crlf == lf -> "\r\n"
            else -> null
        }
    }

    /** Rewrites every CRLF or LF line ending to [lineEnding]. */
    private fun String.withLineEnding(lineEnding: String): String =
        replace("\r\n", "\n").replace("\n", lineEnding)

    /**
     * Counts non-overlapping matches, matching String.replace: "aaaa" holds "aa" twice, not three
     * times. An empty substring would never advance the index, which is why apply rejects an empty
     * find before counting.
     */
    private fun String.occurrencesOf(substring: String): Int {
        var count = 0
        var index = indexOf(substring)
        while (index >= 0) {
            count++
            index = indexOf(substring, index + substring.length)
        }
        return count
    }

    /**
     * Only JSON strings count; a number or boolean is treated as absent.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
