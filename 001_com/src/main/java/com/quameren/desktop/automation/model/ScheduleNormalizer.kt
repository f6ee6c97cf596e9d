/*
 * Canonicalizes a schedule definition, then encodes it with the shared Json settings or hashes
 * that JSON. Each encode and digest normalizes first, so definitions that differ only in id or
 * timezone whitespace, order of distinctly-id'd rules, or duplicate weekdays give identical text
 * and digests.
 */
package com.quameren.desktop.automation.model

import java.security.MessageDigest

object ScheduleNormalizer {
    // Trims ids and the timezone, and sorts rules by id so equal schedules encode identically.
    fun normalize(definition: WorkflowScheduleDefinition): WorkflowScheduleDefinition = definition.copy(
        timezoneId = definition.timezoneId.trim(),
        rules = definition.rules.copy(
            rules = definition.rules.rules.map(::normalizeRule).sortedBy { it.id },
        ),
    )

    /**
     * This normalized JSON is exactly the text that digestDefinition hashes.
     */
    fun encodeDefinition(definition: WorkflowScheduleDefinition): String = JsonConfig.json.encodeToString(
        WorkflowScheduleDefinition.serializer(),
        normalize(definition),
    )

    /**
     * Encodes only the normalized rules document, leaving out timezoneId.
     */
    fun encodeRules(definition: WorkflowScheduleDefinition): String = JsonConfig.json.encodeToString(
        ScheduleRulesDocument.serializer(),
        normalize(definition).rules,
    )

    fun digestDefinition(definition: WorkflowScheduleDefinition): String = sha256(encodeDefinition(definition))

    // Returns the lowercase hex SHA-256 of the UTF-8 bytes, prefixed with "sha256:".
    fun sha256(input: String): String = MessageDigest.getInstance("SHA-256")
        .digest(input.toByteArray())
        .joinToString("") { "%02x".format(it) }
        .let { "sha256:$it" }

    /**
     * Most rule types only get a trimmed id; weekday lists are also deduplicated and put in enum
     * declaration order.
     */
    private fun normalizeRule(rule: ScheduleRule): ScheduleRule = when (rule) {
        is OnceScheduleRule -> rule.copy(id = rule.id.trim())
        is DailyScheduleRule -> rule.copy(id = rule.id.trim())
        is WeeklyScheduleRule -> rule.copy(
            id = rule.id.trim(),
            daysOfWeek = rule.daysOfWeek.distinct().sortedBy { it.ordinal },
        )
        is MonthlyScheduleRule -> rule.copy(id = rule.id.trim())
        is IntervalScheduleRule -> {
            // A null list stays null here; turning an empty list into null means, with
            // explicitNulls off, that both are omitted and encode the same.
            val days = rule.daysOfWeek?.distinct()?.sortedBy { it.ordinal }
            rule.copy(
                id = rule.id.trim(),
                // An empty day list is stored as null.
                daysOfWeek = days?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
