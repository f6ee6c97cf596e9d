/*
 * Draws the header row of a flow-control item: an icon, a caption above a title naming the kind of
 * control, and an expand button while collapsed. The expanded flag decides whether the button is
 * drawn, while expandedState is the shared state that the button writes. These are separate
 * parameters, so the caller keeps them in step.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ForkRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class RouteHeaderItem(
    private val expanded: Boolean,
    private val isCondition: Boolean,
    private val expandedState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.composeItem(): Unit = Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has a null contentDescription, so accessibility services skip it as decorative.
        Icon(Icons.Default.ForkRight, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary)
        // weight(1f) gives the text column the leftover width, pushing the expand button to the
        // row's far end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Flow control", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
            Text(
                if (isCondition) "Condition" else "Route",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // The button only ever sets the state to true; once expanded is true it is no longer
        // drawn.
        if (!expanded) IconButton(
            onClick = { expandedState.value = true },
            content = ButtonStyles.FlowControlButtonLabels.expandButtonContent(),
        )
    }
}
