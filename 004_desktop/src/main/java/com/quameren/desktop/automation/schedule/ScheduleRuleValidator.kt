/*
 * Checks a workflow schedule definition and collects every problem it finds into one list, rather
 * than stopping at the first. validate first checks the whole document: schema version, rule
 * count, unique and bounded IDs, a one-time rule standing alone, timezone and catch-up age. It
 * then checks each rule by its kind, and finally groups rules by a normalized key to flag rules
 * that describe the same times. The helpers all append to the shared issues list they are given
 * and return a parsed value or null, so later checks can skip work once an earlier parse has
 * failed and been reported. Interval rules get their own pass, which can add a warning as well as
 * issues.
 */
package com.quameren.desktop.automation.schedule

import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.IntervalScheduleRule
import com.quameren.desktop.automation.model.ValidationSeverity
import com.quameren.desktop.automation.model.MonthlyScheduleRule
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleNormalizer
import com.quameren.desktop.automation.model.ScheduleIntervalUnit
import com.quameren.desktop.automation.model.ScheduleValidationIssue
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.ScheduleValidationResult
import com.quameren.desktop.automation.model.WeeklyScheduleRule
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** Validates human-readable schedule rules. */
class ScheduleRuleValidator {
    /**
     * The one-time future check runs only when now is given and requireFutureOnce is true, so
     * validation can also run without a clock.
     */
    fun validate(
        definition: WorkflowScheduleDefinition,
        now: Instant? = null,
        requireFutureOnce: Boolean = false,
    ): ScheduleValidationResult {
        val issues = mutableListOf<ScheduleValidationIssue>()
        val rules = definition.rules.rules

        if (definition.rules.schemaVersion != 1) {
            issues += issue(
                "unsupported_schema_version",
                "Schedule schema version ${definition.rules.schemaVersion} is not supported.",
            )
        }
        // An empty list and a list of more than 32 rules get the same code; exactly 32 rules
        // passes.
        if (rules.isEmpty() || rules.size > 32) {
            issues += issue("invalid_rule_count", "A schedule must contain between 1 and 32 rules.")
        }
        // Comparing the distinct ID count with the rule count catches any repeat, e.g. IDs a, b, a
        // give a set of 2 against 3 rules; this is reported once however many repeats there are.
        if (rules.map { it.id }.toSet().size != rules.size) {
            issues += issue("duplicate_rule_id", "Every schedule rule needs a unique ID.")
        }
        rules.forEach { rule ->
            if (rule.id.isBlank() || rule.id.length > 128) {
                // The rule ID is attached only when it is not blank, so a blank ID gives an issue
                // with no rule ID.
                issues += issue("invalid_rule_id", "Rule IDs must contain 1–128 characters.", rule.id.takeIf(String::isNotBlank))
            }
        }
        // Fails when any rule is a one-time rule and the list is not exactly that single rule:
        // [once] passes, while [once, daily] and [once, once] fail.
        if (
            rules.any { it is OnceScheduleRule } &&
            (rules.size != 1 || rules.singleOrNull() !is OnceScheduleRule)
        ) {
            issues += issue("once_must_be_only_rule", "A one-time schedule cannot be combined with other rules.")
        }

        // Null means the zone was rejected, and the one-time future check below is then skipped.
        val zoneId = parseZoneId(definition.timezoneId, issues)
        // Any value other than 86400 seconds is rejected, whether smaller or larger.
        if (definition.catchUpMaxAgeSeconds != 86400L) {
            issues += issue("invalid_catch_up_age", "Automatic catch-up is fixed at 24 hours in this version.")
        }

        rules.forEach { rule ->
            when (rule) {
                is OnceScheduleRule -> {
                    val date = parseLocalDate(rule.localDate, rule.id, issues)
                    val time = parseLocalTime(rule.localTime, "localTime", rule.id, issues)
                    // All five values must be present; a failed date or time parse has already
                    // added its own issue, so nothing more is reported here.
                    if (requireFutureOnce && zoneId != null && now != null && date != null && time != null) {
                        val resolved = resolveLocal(LocalDateTime.of(date, time), zoneId)
                        // A run exactly at now counts as not in the future.
                        if (!resolved.resolvedInstant.isAfter(now)) {
                            issues += issue("once_not_in_future", "The one-time run must be in the future.", rule.id)
                        }
                    }
                }

                is DailyScheduleRule -> parseLocalTime(rule.localTime, "localTime", rule.id, issues)

                is WeeklyScheduleRule -> {
                    if (rule.daysOfWeek.isEmpty()) {
                        issues += issue("weekly_days_required", "Select at least one weekday.", rule.id)
                    }
                    // An empty list passes this check and is caught only by the check above.
                    if (rule.daysOfWeek.distinct().size != rule.daysOfWeek.size) {
                        issues += issue("duplicate_weekday", "A weekday may appear only once in a rule.", rule.id)
                    }
                    parseLocalTime(rule.localTime, "localTime", rule.id, issues)
                }

                is MonthlyScheduleRule -> {
                    // Exactly one of dayOfMonth and lastDay must be set: both set (true == true)
                    // or neither set (false == false) fails, while day 15 with lastDay false
                    // passes.
                    if ((rule.dayOfMonth != null) == rule.lastDay) {
                        issues += issue(
                            "monthly_day_required",
                            "Choose either a numbered day or the last day of the month.",
                            rule.id,
                        )
                    }
                    // Kept separate from the either/or check, so a rule can get both issues; day
                    // 31 is accepted here whatever the month.
                    if (rule.dayOfMonth != null && rule.dayOfMonth !in 1..31) {
                        issues += issue("invalid_month_day", "Month day must be between 1 and 31.", rule.id)
                    }
                    parseLocalTime(rule.localTime, "localTime", rule.id, issues)
                }

                is IntervalScheduleRule -> validateIntervalRule(rule, issues)
            }
        }

        // Rules with matching keys are reported together in one issue listing all their IDs, e.g.
        // daily 09:00 and daily 09:00:00 both give daily:09:00.
        rules.groupBy(::semanticKey)
            .filterValues { it.size > 1 }
            .values
            .forEach { duplicates ->
                issues += issue(
                    "duplicate_semantic_rule",
                    "Rules ${duplicates.joinToString { it.id }} describe the same times.",
                )
            }

        return ScheduleValidationResult(issues)
    }

    private fun validateIntervalRule(
        rule: IntervalScheduleRule,
        issues: MutableList<ScheduleValidationIssue>,
    ) {
        if (rule.every <= 0) {
            issues += issue("invalid_interval", "Interval must be greater than zero.", rule.id)
        } else {
            // Examples: 14 MINUTES is 840 seconds, which only warns; 24 HOURS is 86400 seconds,
            // which is an issue. A value of every <= 0 skips both checks.
            val seconds = intervalSeconds(rule)
            if (seconds < 900L) {
                issues += warning(
                    code = "frequent_interval",
                    ruleId = rule.id,
                    message = "Frequent schedules can increase battery, storage, and API or model usage. Review worker cost and overlap behavior.",
                )
            }
            if (seconds >= 86400L) {
                issues += issue("interval_too_long", "Use a daily or weekly rule for intervals of one day or longer.", rule.id)
            }
        }
        // The anchor is parsed even when the interval is invalid, so its format problems are still
        // reported.
        val anchor = parseLocalTime(rule.anchorLocalTime, "anchorLocalTime", rule.id, issues)
        // With only one end given, start or end stays null, so the window checks below are skipped
        // for this rule.
        if ((rule.windowStart == null) != (rule.windowEnd == null)) {
            issues += issue(
                "incomplete_interval_window",
                "Interval window start and end must be provided together.",
                rule.id,
            )
        }
        val start = rule.windowStart?.let { parseLocalTime(it, "windowStart", rule.id, issues) }
        val end = rule.windowEnd?.let { parseLocalTime(it, "windowEnd", rule.id, issues) }
        // isAfter is strict, so equal start and end also fail; an overnight window such as
        // 22:00–06:00 has to be split into two rules.
        if (start != null && end != null && !end.isAfter(start)) {
            issues += issue(
                "cross_midnight_window_unsupported",
                "The end must be after the start. Use two rules for an overnight window.",
                rule.id,
            )
        }
        // An anchor equal to the window end fails, while an anchor before the window start passes
        // this check.
        if (anchor != null && start != null && end != null && !anchor.isBefore(end)) {
            issues += issue("anchor_outside_window", "The interval anchor must be earlier than the window end.", rule.id)
        }
        // A null weekday list is allowed for interval rules, and so is an empty one.
        rule.daysOfWeek?.let { days ->
            if (days.distinct().size != days.size) {
                issues += issue("duplicate_weekday", "A weekday may appear only once in a rule.", rule.id)
            }
        }
    }

    /**
     * Requiring membership in the available region IDs rejects offset IDs such as +02:00 that
     * ZoneId.of would accept; the thrown exception reaches the same catch as a failing ZoneId.of.
     * Surrounding whitespace is trimmed first.
     */
    private fun parseZoneId(value: String, issues: MutableList<ScheduleValidationIssue>): ZoneId? {
        return try {
            val normalized = value.trim()
            if (normalized.isEmpty() || normalized !in ZoneId.getAvailableZoneIds()) {
                throw DateTimeException("Unknown timezone")
            }
            ZoneId.of(normalized)
        } catch (_: DateTimeException) {
            issues += issue("unknown_timezone", "Choose a valid IANA timezone, such as Europe/Amsterdam.")
            null
        }
    }

    /**
     * The regex checks the shape first, and the strict formatter then rejects impossible dates,
     * e.g. 2023-02-29 matches the regex but fails to parse; both failures share one code with
     * different messages.
     */
    private fun parseLocalDate(value: String, ruleId: String, issues: MutableList<ScheduleValidationIssue>): LocalDate? {
        if (!DATE_REGEX.matches(value)) {
            issues += issue("invalid_local_date", "Date must use YYYY-MM-DD.", ruleId)
            return null
        }
        return try {
            LocalDate.parse(value, ISO_DATE_FORMATTER)
        } catch (_: DateTimeException) {
            issues += issue("invalid_local_date", "Date '$value' does not exist.", ruleId)
            null
        }
    }

    private fun parseLocalTime(
        value: String,
        field: String,
        ruleId: String,
        issues: MutableList<ScheduleValidationIssue>,
    ): LocalTime? {
        // The format message names the field, e.g. windowStart, while the parse failure below
        // names the value instead.
        if (!TIME_REGEX.matches(value)) {
            issues += issue("invalid_local_time", "$field must use HH:mm or HH:mm:ss.", ruleId)
            return null
        }
        return try {
            LocalTime.parse(value)
        } catch (_: DateTimeException) {
            issues += issue("invalid_local_time", "Time '$value' does not exist.", ruleId)
            null
        }
    }

    private fun semanticKey(rule: ScheduleRule): String {
        // Normalize the rule through a throwaway single-rule definition before building the key.
        val normalized = ScheduleNormalizer.normalize(
            WorkflowScheduleDefinition("UTC", ScheduleRulesDocument(rules = listOf(rule))),
        ).rules.rules.single()
        // Each key begins with the rule kind, so rules of different kinds never collide.
        return when (normalized) {
            is OnceScheduleRule -> "once:${normalized.localDate}:${normalizeTime(normalized.localTime)}"
            is DailyScheduleRule -> "daily:${normalizeTime(normalized.localTime)}"
            is WeeklyScheduleRule -> "weekly:${normalized.daysOfWeek}:${normalizeTime(normalized.localTime)}"
            is MonthlyScheduleRule -> "monthly:${normalized.dayOfMonth}:${normalized.lastDay}:${normalizeTime(normalized.localTime)}"
            is IntervalScheduleRule -> buildString {
                append("interval:")
                // Using total seconds makes 60 MINUTES and 1 HOURS produce the same key.
                append(intervalSeconds(normalized))
                append(':')
                append(normalizeTime(normalized.anchorLocalTime))
                append(':')
                append(normalized.daysOfWeek)
                append(':')
                // A missing window appends the text null, which still compares equal between rules
                // that have no window.
                append(normalized.windowStart?.let(::normalizeTime))
                append(':')
                append(normalized.windowEnd?.let(::normalizeTime))
            }
        }
    }

    /**
     * every is widened to Long before multiplying, e.g. 3 HOURS gives 10800, and large counts
     * cannot overflow Int.
     */
    private fun intervalSeconds(rule: IntervalScheduleRule): Long = when (rule.unit) {
        ScheduleIntervalUnit.SECONDS -> rule.every.toLong()
        ScheduleIntervalUnit.MINUTES -> rule.every.toLong() * 60L
        ScheduleIntervalUnit.HOURS -> rule.every.toLong() * 3600L
    }

    /**
     * Text that does not parse is kept as given, so a bad time still yields a stable key;
     * LocalTime.toString drops zero seconds, turning 07:30:00 into 07:30.
     */
    private fun normalizeTime(value: String): String = runCatching { LocalTime.parse(value).toString() }.getOrDefault(value)

    private fun issue(
        code: String,
        message: String,
        ruleId: String? = null,
    ) = ScheduleValidationIssue(code = code, message = message, ruleId = ruleId)

    /**
     * Unlike issue, a warning requires a rule ID and sets WARNING severity explicitly; issue
     * leaves severity at the model's default.
     */
    private fun warning(
        code: String,
        message: String,
        ruleId: String,
    ) = ScheduleValidationIssue(
        code = code,
        message = message,
        severity = ValidationSeverity.WARNING,
        ruleId = ruleId,
    )

    companion object {
        // Only the shape is fixed here, so month 13 or day 00 pass this step and are rejected by
        // the strict formatter.
        private val DATE_REGEX = Regex("""^\d{4}-\d{2}-\d{2}$""")
        // Accepts two-digit hours 00–23, minutes 00–59 and optional seconds; 7:30 and 24:00 fail.
        private val TIME_REGEX = Regex("""^(?:[01]\d|2[0-3]):[0-5]\d(?::[0-5]\d)?$""")
        // Strict resolving makes a date such as 2023-02-30 fail instead of being adjusted.
        private val ISO_DATE_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ISO_LOCAL_DATE.withResolverStyle(ResolverStyle.STRICT)
    }
}
