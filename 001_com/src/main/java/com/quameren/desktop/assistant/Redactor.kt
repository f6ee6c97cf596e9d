/*
 * Finds secret-looking values in text with four regex passes and replaces them with "[REDACTED]".
 * Every hit becomes a half-open character span; spans are sorted, overlaps are dropped, and the
 * text is rebuilt around the survivors. Name/value hits count only when the name holds a sensitive
 * key and the value is not a template. Each kept span is reported with its 1-based line number and
 * a category.
 */
package com.quameren.desktop.assistant

class Redactor {
    data class Redaction(val line: Int, val category: String)

    data class RedactionResult(val text: String, val redactions: List<Redaction>) {
        val hasRedactions: Boolean get() = redactions.isNotEmpty()

        override fun toString(): String = "Result(text=$text, redactions=$redactions)"
    }

    private data class Span(val start: Int, val end: Int, val replacement: String, val category: String)
    fun redact(text: String): RedactionResult {
        val spans = mutableListOf<Span>()
        /**
         * Match ranges are inclusive, so each end is last + 1 to make spans half-open.
         */
        SecretPatterns.tokenPattern.findAll(text).forEach { match -> spans += Span(match.range.first, match.range.last + 1, "[REDACTED]", "known_token_literal") }
        bearerRegex.findAll(text).forEach { match -> match.groups["token"]?.let { spans += Span(it.range.first, it.range.last + 1, "[REDACTED]", "bearer_token_literal") } }
        /**
         * Only the value group is replaced, so the name stays readable.
         */
        listOf(assignmentRegex, quotedPairRegex).forEach { regex -> regex.findAll(text).forEach { match -> val name = match.groups["name"]?.value.orEmpty(); val value = match.groups["value"] ?: return@forEach; if (isSensitiveName(name) && !looksLikeTemplate(value.value)) spans += Span(value.range.first, value.range.last + 1, "[REDACTED]", "sensitive_literal") } }
        /**
         * With no hits, the input text is returned unchanged.
         */
        if (spans.isEmpty()) return RedactionResult(text, emptyList())
        val filtered = mutableListOf<Span>()
        // Earliest start first, longest span first on ties; spans overlapping a kept one are dropped.
        spans.sortedWith(compareBy<Span> { it.start }.thenByDescending { it.end }).forEach { if (filtered.lastOrNull()?.let { last -> it.start < last.end } != true) filtered += it }
        val builder = StringBuilder(text.length)
        var cursor = 0
        /**
         * The kept spans are sorted and never overlap, so the cursor never passes the next start.
         */
        filtered.forEach { builder.append(text, cursor, it.start).append(it.replacement); cursor = it.end }
        builder.append(text, cursor, text.length)
        val starts = lineStarts(text)
        return RedactionResult(builder.toString(), filtered.map { Redaction(lineOf(starts, it.start), it.category) })
    }

    private fun isSensitiveName(name: String): Boolean {
        // "Client_Secret" becomes "clientsecret", which contains "secret".
        val normalized = name.lowercase().replace("_", "").replace("-", "")
        return sensitiveKeys.any { normalized.contains(it) }
    }

    private fun looksLikeTemplate(value: String): Boolean = templateRegex.containsMatchIn(value)

    private fun lineStarts(text: String): IntArray { val starts = mutableListOf(0); text.forEachIndexed { index, char -> if (char == '\n') starts += index + 1 }; return starts.toIntArray() }

    private fun lineOf(starts: IntArray, offset: Int): Int { val index = starts.binarySearch(offset); return if (index >= 0) index + 1 else -index - 1 }

    companion object {
        private val sensitiveKeys = listOf("apikey", "token", "secret", "password", "privatekey", "clientsecret", "authorization", "credential")
        private val bearerRegex = Regex("(?i)\\bBearer\\s+(?<token>[A-Za-z0-9._~+/=-]{12,})")
        /**
         * The name may carry a type annotation, and "==" is not taken as an assignment. The quoted
         * value needs at least 8 characters with no quote, whitespace or backslash.
         */
        private val assignmentRegex = Regex("(?<![A-Za-z0-9_])(?<name>[A-Za-z_][A-Za-z0-9_]*)\\s*(?::\\s*[A-Za-z_][A-Za-z0-9_.?<>]*\\s*)?(?:=(?!=)|:)\\s*(?<quote>[\"'])(?<value>[^\"'\\s\\\\]{8,})\\k<quote>")
        private val quotedPairRegex = Regex("(?<quoteA>[\"'])(?<name>[^\"'\\s]{1,64})\\k<quoteA>\\s*(?::|=(?!=)|\\bto\\b)\\s*(?<quote>[\"'])(?<value>[^\"'\\s\\\\]{8,})\\k<quote>")
        private val templateRegex = Regex("\\${'$'}[{A-Za-z_]")
    }
}
