package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.TooltipButton
import com.quameren.desktop.ui.navigation.TooltipOutlinedButton
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The action button of a guide step; primary marks the step the guide points at. */
@Composable
internal fun StepperButton(
    onClick: () -> Unit,
    description: String,
    icon: ImageVector,
    tint: Color,
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    val content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (primary) Color.Unspecified else tint)
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
    if (primary) {
        TooltipButton(onClick, description, modifier, colors = ButtonDefaults.buttonColors(containerColor = tint), content = content)
    } else {
        TooltipOutlinedButton(onClick, description, modifier, content = content)
    }
}

/** Step heading, with an optional tag such as "Optional" after it. */
@Composable
internal fun StepLabel(title: String, tag: String? = null, tagColor: Color? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        if (tag != null) {
            Text(tag, style = MaterialTheme.typography.labelSmall, color = tagColor ?: MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The line that explains a step. */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A status line under a step, in the guide's "done" color. */
@Composable
internal fun StepSubtitle(text: String, colors: GuideColors) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = colors.doneColor)
}

/** Shows or hides the step list of the step named by id. */
@Composable
internal fun ExpandableStep(id: String, expanded: Boolean, colors: GuideColors, onToggle: () -> Unit) {
    TextButton(onClick = onToggle, modifier = Modifier.testTag("guide-$id-steps")) {
        Text(if (expanded) "Hide steps" else "Show steps", color = colors.accent)
        Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null, tint = colors.accent)
    }
}

/** Numbered list of the steps' titles. */
@Composable
internal fun StepList(titles: List<String>) {
    Column(modifier = Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        titles.forEachIndexed { index, title ->
            Text("${index + 1}. $title", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Switch between the overview's two views; [onToggle] gets the new value. */
@Composable
internal fun overviewViewToggle(checked: Boolean, onToggle: (Boolean) -> Unit) {
    Switch(checked = checked, onCheckedChange = onToggle, modifier = Modifier.testTag("overview-view-toggle"))
}

/** The button of a step your AI does: copies the step's prompt for your AI; primary marks the step the guide points at. */
@Composable
internal fun showStepperRow(primary: Boolean, colors: GuideColors, onClick: () -> Unit) =
    StepperButton(onClick, "Copy a prompt for your AI", Icons.Default.ContentCopy, colors.accent, "Copy prompt", Modifier.testTag("guide-copy-prompt"), primary)

/** The copy-prompt button of a step the guide does not point at. */
@Composable
internal fun StepClickable(colors: GuideColors, onClick: () -> Unit) = showStepperRow(false, colors, onClick)

/** One step of the guide: its texts, with the step's button (if any) at the end. */
@Composable
internal fun showStepperBody(showButton: @Composable () -> Unit, showDetails: @Composable ColumnScope.() -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), content = showDetails)
        showButton()
    }
}

/** A link-like action inside a step's text, in the guide's accent color. */
@Composable
internal fun showStepRow(label: String, testTag: String, colors: GuideColors, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.testTag(testTag)) { Text(label, color = colors.accent) }
}

/** A plain status line under a step. */
@Composable
internal fun StepTitleText(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A step's time stamp, in the local time zone. */
internal fun formatStepLabel(epochMs: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochMs))
