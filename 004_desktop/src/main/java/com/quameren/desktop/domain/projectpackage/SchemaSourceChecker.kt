package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema

/**
 * Checks that the schema read from a worker plugin lists the parameters the
 * way the plugin's own source declares them.
 *
 * Each annotation has to be written as `@StringParam(`, `@IntParam(`,
 * `@FloatParam(`, `@BooleanParam(` or `@EnumParam(`, with no package name and
 * no use-site target. Any other spelling is refused rather than guessed at.
 *
 * The scan understands string and character literals, raw strings and comments,
 * so that parentheses and commas inside them do not end an argument list or
 * split an argument.
 *
 * Known limitations: the property pattern covers val and var with common
 * modifiers only, and identifiers are ASCII.
 */
object SchemaSourceChecker {
    /**
     * Groups 1 and 2 capture a use-site target and a package name so such spellings are refused
     * rather than missed. ListParam is matched only to be refused.
     */
    private val paramAnnotationPattern = Regex(
        """@([A-Za-z_][\w.]*:)?([A-Za-z_][\w.]*\.)?(StringParam|IntParam|FloatParam|BooleanParam|EnumParam|ListParam)\b""",
    )

    /** An import alias could rename an annotation type, so a source using one is refused. */
    private val importAliasPattern = Regex("""(?m)^\s*import\s+[\w.`]+\s+as\s+\w+""")

    /** A type alias could rename an annotation type, so a source using one is refused. */
    private val typealiasPattern = Regex("""\btypealias\b""")

    /** A named argument, `name = value`, in an annotation's argument list. */
    private val assignmentPattern = Regex("""^\s*([A-Za-z_]\w*)\s*=(?!=)""")

    /** The property an annotation belongs to: the next val or var declaration after its argument list. */
    private val propertyPattern = Regex(
        """^\s*(?:(?:private|internal|protected|public)\s+)?(?:override\s+)?(?:lateinit\s+)?(?:var|val)\s+(\w+)""",
    )

    /**
     * Returns why [schema] may not match what [source] declares, or null when
     * every annotated parameter matches. A missing schema is refused as well.
     */
    fun findMismatch(source: String, schema: WorkerPluginSchema?): String? {
        if (schema == null) return "its source could not be read"
        if (typealiasPattern.containsMatchIn(source)) return "its source renames types or imports"
        if (importAliasPattern.containsMatchIn(source)) return "its source renames types or imports"

        /** Each @StringParam property, mapped to whether it sets `password = true`. */
        val secretFields = mutableMapOf<String, Boolean>()
        // Counts annotations of every kind, to be compared with the schema's parameter count.
        var annotatedFields = 0
        for (match in paramAnnotationPattern.findAll(source)) {
            val kind = match.groupValues[3]
            if (match.groupValues[1].isNotEmpty() || match.groupValues[2].isNotEmpty()) {
                return "its source writes @$kind with a package name or a use-site target"
            }
            // Refused before counting, so a source with list parameters never gets as far as the
            // count check.
            if (kind == "ListParam") return "it has list parameters"
            annotatedFields++
            val open = skipWhitespace(source, match.range.last + 1)
            if (open < 0 || source[open] != '(') return "@$kind has no argument list"
            val close = findClosingParen(source, open) ?: return "an @$kind argument list does not close"
            // The pattern is anchored at the start of the text after the closing parenthesis, so
            // only whitespace may sit between the argument list and the declaration.
            val property = propertyPattern.find(source.substring(close + 1))?.groupValues?.get(1)
                ?: return "an @$kind is not followed by its property"
            val arguments = splitTopLevelArgs(source.substring(open + 1, close))
            // Other kinds still count toward the total, but only StringParam arguments are read.
            if (kind != "StringParam") continue
            var secret = false
            for ((index, argument) in arguments.withIndex()) {
                val name = assignmentPattern.find(argument)?.groupValues?.get(1)
                if (name == null) {
                    // Only the first argument may be positional. A later positional one could be
                    // password, which cannot be told apart without names.
                    if (index > 0) return "@StringParam on '$property' passes arguments by position"
                } else if (name == "password") {
                    // Only a literal is accepted: "password = true" gives true, while "password =
                    // isSecret()" is refused.
                    secret = when (argument.substringAfter('=').trim()) {
                        "true" -> true
                        "false" -> false
                        else -> return "'$property' sets password from an expression, not true or false"
                    }
                }
            }
            // put returns the earlier value, so a property that is already mapped shows the same
            // property was annotated twice.
            if (secretFields.put(property, secret) != null) return "'$property' is annotated twice"
        }

        val declared = schema.paramFields
        // For example, 3 annotations in the source against 2 fields in the schema are refused.
        if (annotatedFields != declared.size) {
            return "Tessera read ${declared.size} of its $annotatedFields parameters"
        }
        // Every String field must match a scanned property by name and by password flag.
        for (field in declared.filterIsInstance<ParamField.String>()) {
            val sourceSecret = secretFields[field.propertyName]
                ?: return "Tessera could not match parameter '${field.propertyName}'"
            if (field.password != sourceSecret) {
                return "Tessera read '${field.propertyName}' differently than it is written"
            }
        }
        return null
    }

    /** The index of the first non-whitespace character at or after [from], or -1 when there is none. */
    private fun skipWhitespace(text: String, from: Int): Int {
        var index = from
        while (index < text.length && text[index].isWhitespace()) index++
        return if (index < text.length) index else -1
    }

    /**
     * The index of the parenthesis closing the one at [open], skipping literals
     * and comments, or null when it never closes.
     */
    private fun findClosingParen(text: String, open: Int): Int? {
        // The character at open is '(', so depth becomes 1 there and returns to 0 at its partner.
        var depth = 0
        var index = open
        while (index < text.length) {
            val next = skipToken(text, index) ?: return null
            if (next != index) {
                index = next
                continue
            }
            when (text[index]) {
                '(' -> depth++
                ')' -> if (--depth == 0) return index
            }
            index++
        }
        return null
    }

    /**
     * Splits an argument list at the commas outside any brackets, literals and
     * comments. A blank last argument, as after a trailing comma, is left out.
     */
    private fun splitTopLevelArgs(text: String): List<String> {
        val arguments = mutableListOf<String>()
        var depth = 0
        var start = 0
        var index = 0
        while (index < text.length) {
            // An unclosed literal or comment ends the split, and the rest becomes the last
            // argument.
            val next = skipToken(text, index) ?: return arguments + text.substring(start)
            if (next != index) {
                index = next
                continue
            }
            when (text[index]) {
                '(', '[', '{' -> depth++
                ')', ']', '}' -> depth--
                ',' -> if (depth == 0) {
                    arguments.add(text.substring(start, index))
                    start = index + 1
                }
            }
            index++
        }
        text.substring(start).takeIf { it.isNotBlank() }?.let { arguments.add(it) }
        return arguments
    }

    /**
     * The index just past the literal or comment starting at [index], [index]
     * itself when none starts there, or null when it never closes.
     */
    private fun skipToken(text: String, index: Int): Int? = when {
        // Checked before the single-quote case, because a triple quote also starts with '"'. Raw
        // strings have no escapes.
        text.startsWith("\"\"\"", index) -> indexAfter(text, "\"\"\"", index + 3)
        // A line comment ends just past its newline, or at the end of the text.
        text.startsWith("//", index) -> text.indexOf('\n', index).let { if (it < 0) text.length else it + 1 }
        text.startsWith("/*", index) -> indexAfter(text, "*/", index + 2)
        // An ordinary string or character literal; a backslash escapes the next character.
        text[index] == '"' || text[index] == '\'' -> {
            val quote = text[index]
            var cursor = index + 1
            while (cursor < text.length && text[cursor] != quote) {
                // Stepping by 2 may pass the end. The loop then stops and null is returned.
                cursor += if (text[cursor] == '\\') 2 else 1
            }
            if (cursor < text.length) cursor + 1 else null
        }
        else -> index
    }

    private fun indexAfter(text: String, marker: String, from: Int): Int? {
        val found = text.indexOf(marker, from)
        return if (found >= 0) found + marker.length else null
    }
}
