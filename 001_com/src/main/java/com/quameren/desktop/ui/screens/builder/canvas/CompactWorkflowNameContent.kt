/*
 * Lays out the workflow-name button as a start-aligned, full-height row: the workflow label
 * followed by a fixed 15dp edit icon described as Rename Workflow for accessibility.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Renders the compact toolbar workflow-name button content.
 *
 * @param label Workflow label shown in the row.
 */
@Composable
internal fun CompactWorkflowNameContent(label: String) {
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all width left after the spacer and icon, so a long name
        // truncates with an ellipsis while the icon stays visible at the end; the workflow_name
        // test tag lets UI tests find this text.
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .testTag("workflow_name"),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The gap and icon are always shown, unlike the toolbar button helper where both are
        // optional.
        Spacer(modifier = Modifier.width(6.dp))
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Rename Workflow",
            modifier = Modifier.size(15.dp),
        )
    }
}
