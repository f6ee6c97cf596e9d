package com.quameren.desktop.redaction

/**
 * Removes credentials from text that leaves the app (AI context, MCP answers, summaries): known
 * token literals, bearer tokens and values assigned to secret-sounding names become [REDACTED].
 */
class Redactor(
    private val detector: com.quameren.desktop.assistant.Redactor = com.quameren.desktop.assistant.Redactor(),
) {
    fun redact(text: String): String = detector.redact(text).text

    /** Each value in its text form, redacted; keys are kept. */
    fun redactMap(values: Map<String, Any?>): Map<String, String> =
        values.mapValues { (_, value) -> redact(value.toString()) }
}
