package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.TooltipButton
import com.quameren.desktop.ui.navigation.TooltipOutlinedButton
import com.quameren.desktop.ui.navigation.TooltipTextButton
import com.quameren.desktop.ui.screens.overview.showStepperRow
import androidx.compose.material3.OutlinedButton

/** Step heading, with an optional tag such as "Optional" after it. */
@Composable
internal fun StepTitle(title: String, tag: String? = null, tagColor: Color? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        if (tag != null) {
            Text(tag, style = MaterialTheme.typography.labelSmall, color = tagColor ?: MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The line that explains a step. */
@Composable
internal fun StepDescription(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Small caption under a section title. */
@Composable
internal fun CaptionText(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A status line under a step, in the guide's "done" color. */
@Composable
internal fun StatusLine(text: String, colors: GuideColors) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = colors.doneColor)
}

/** A step's action button; isCoachTarget fills it as the step the guide points at. */
@Composable
internal fun IconActionButton(
    onClick: () -> Unit,
    description: String,
    icon: ImageVector,
    tint: Color,
    label: String,
    modifier: Modifier = Modifier,
    isCoachTarget: Boolean = false,
) {
    val content: @Composable RowScope.() -> Unit = {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (isCoachTarget) Color.Unspecified else tint)
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
    if (isCoachTarget) {
        TooltipButton(onClick, description, modifier, colors = ButtonDefaults.buttonColors(containerColor = tint), content = content)
    } else {
        TooltipOutlinedButton(onClick, description, modifier, content = content)
    }
}

/** Text button with a leading icon in the footer of a guide step card. */
@Composable
internal fun GuideFooterIconButton(
    onClick: () -> Unit,
    description: String,
    icon: ImageVector,
    color: Color,
    label: String,
    modifier: Modifier = Modifier,
) {
    TooltipTextButton(onClick, description, modifier) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(6.dp))
        Text(label, color = color)
    }
}

/** The copy-prompt button of a guide step; isToggleStep makes it primary. */
@Composable
internal fun GuideToggleRow(isToggleStep: Boolean, colors: GuideColors, onToggle: () -> Unit) =
    showStepperRow(isToggleStep, colors, onToggle)

/** The button that opens the saved recordings. */
@Composable
internal fun PlanActionButton(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text("Recordings") }
}
