package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.IntervalScheduleRule
import com.quameren.desktop.automation.model.IsoDayOfWeek
import com.quameren.desktop.automation.model.MonthlyScheduleRule
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleIntervalUnit
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.model.WeeklyScheduleRule
import java.time.LocalDate

/** A switch with a title and a one-line explanation below it. */
@Composable
internal fun ScheduleToggleRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    description: String,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** One choice of a single-choice group. */
@Composable
internal fun ScheduleOptionRow(
    selected: Boolean,
    label: String,
    onSelect: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}

/**
 * Edits one recurrence rule. Changing the kind keeps the rule's id and local time; the fields are
 * handed on as typed and checked by the scheduler's preview.
 */
@Composable
internal fun ScheduleRuleEditor(
    rule: ScheduleRule,
    removable: Boolean,
    onChange: (ScheduleRule) -> Unit,
    onRemove: () -> Unit,
) {
    val time = ruleTime(rule)
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                ruleKinds.forEach { (label, make) ->
                    FilterChip(
                        selected = make(rule.id, time)::class == rule::class,
                        onClick = { if (make(rule.id, time)::class != rule::class) onChange(make(rule.id, time)) },
                        label = { Text(label) },
                    )
                }
                if (removable) {
                    TextButton(onClick = onRemove) { Text("Remove") }
                }
            }
            when (rule) {
                is DailyScheduleRule -> TimeField(rule.localTime) { onChange(rule.copy(localTime = it)) }
                is WeeklyScheduleRule -> {
                    DayChips(rule.daysOfWeek) { onChange(rule.copy(daysOfWeek = it)) }
                    TimeField(rule.localTime) { onChange(rule.copy(localTime = it)) }
                }
                is MonthlyScheduleRule -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = rule.dayOfMonth?.toString().orEmpty(),
                        onValueChange = { text -> onChange(rule.copy(dayOfMonth = text.trim().toIntOrNull(), lastDay = false)) },
                        label = { Text("Day of month") },
                        enabled = !rule.lastDay,
                        singleLine = true,
                        modifier = Modifier.width(140.dp),
                    )
                    FilterChip(
                        selected = rule.lastDay,
                        onClick = { onChange(rule.copy(lastDay = !rule.lastDay, dayOfMonth = if (rule.lastDay) 1 else null)) },
                        label = { Text("Last day") },
                    )
                    TimeField(rule.localTime) { onChange(rule.copy(localTime = it)) }
                }
                is OnceScheduleRule -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = rule.localDate,
                        onValueChange = { onChange(rule.copy(localDate = it)) },
                        label = { Text("Date (YYYY-MM-DD)") },
                        singleLine = true,
                        modifier = Modifier.width(180.dp),
                    )
                    TimeField(rule.localTime) { onChange(rule.copy(localTime = it)) }
                }
                is IntervalScheduleRule -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = rule.every.toString(),
                            onValueChange = { text -> text.trim().toIntOrNull()?.let { onChange(rule.copy(every = it)) } },
                            label = { Text("Every") },
                            singleLine = true,
                            modifier = Modifier.width(100.dp),
                        )
                        ScheduleIntervalUnit.entries.forEach { unit ->
                            FilterChip(
                                selected = rule.unit == unit,
                                onClick = { onChange(rule.copy(unit = unit)) },
                                label = { Text(formatLabel(unit.name)) },
                            )
                        }
                    }
                    TimeField(rule.anchorLocalTime, "Starting at (HH:mm)") { onChange(rule.copy(anchorLocalTime = it)) }
                    DayChips(rule.daysOfWeek.orEmpty()) { days -> onChange(rule.copy(daysOfWeek = days.ifEmpty { null })) }
                }
            }
        }
    }
}

@Composable
private fun TimeField(value: String, label: String = "Time (HH:mm)", onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.width(200.dp),
    )
}

@Composable
private fun DayChips(days: List<IsoDayOfWeek>, onChange: (List<IsoDayOfWeek>) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        IsoDayOfWeek.entries.forEach { day ->
            FilterChip(
                selected = day in days,
                // Kept in ISO order, Monday first.
                onClick = { onChange(IsoDayOfWeek.entries.filter { (it in days) != (it == day) }) },
                label = { Text(formatLabel(day.name).take(3)) },
            )
        }
    }
}

private fun ruleTime(rule: ScheduleRule): String = when (rule) {
    is DailyScheduleRule -> rule.localTime
    is WeeklyScheduleRule -> rule.localTime
    is MonthlyScheduleRule -> rule.localTime
    is OnceScheduleRule -> rule.localTime
    is IntervalScheduleRule -> rule.anchorLocalTime
}

private val ruleKinds: List<Pair<String, (String, String) -> ScheduleRule>> = listOf(
    "Daily" to { id, time -> DailyScheduleRule(id, time) },
    "Weekly" to { id, time -> WeeklyScheduleRule(id, listOf(IsoDayOfWeek.MONDAY), time) },
    "Monthly" to { id, time -> MonthlyScheduleRule(id, dayOfMonth = 1, localTime = time) },
    "Interval" to { id, time -> IntervalScheduleRule(id, every = 1, unit = ScheduleIntervalUnit.HOURS, anchorLocalTime = time) },
    "Once" to { id, time -> OnceScheduleRule(id, LocalDate.now().plusDays(1).toString(), time) },
)
