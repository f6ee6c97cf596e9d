/*
 * Builds a Material 3 TopAppBar from plain parameters. The title slot stacks the title over the
 * optional subtitle. The navigation slot shows a back button only when onBack is given. The action
 * slot runs the caller's actions first and then appends AiConnectionPillSlot, so the pill always
 * comes last. The caller's modifier gets draggable() applied before it reaches the bar, and the
 * container color is the theme's surfaceVariant.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.quameren.desktop.ui.draggable

/**
 * Top app bar with a single-line title, an optional subtitle, an optional back
 * button and the caller's actions followed by the AI connection pill.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IpekTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    backTooltip: String = "Back",
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A single line with an ellipsis keeps a long title from wrapping and making the
                // bar taller.
                Text(
                    text = title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Only a null subtitle removes the second line; blank text still passes this check
                // and takes up a row.
                if (subtitle != null) {
                    // onSurfaceVariant pairs with the surfaceVariant container set below, so the
                    // smaller secondary line stays readable against it.
                    Text(
                        text = subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        },
        modifier = modifier.draggable(),
        navigationIcon = {
            if (onBack != null) {
                TooltipIconButton(
                    onClick = onBack,
                    tooltip = backTooltip,
                ) {
                    // backTooltip is both the hover text and the icon's content description, so
                    // changing it, for example to localize "Back", updates both.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = backTooltip,
                    )
                }
            }
        },
        actions = {
            actions()
            AiConnectionPillSlot()
        },
        colors =
            TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
    )
}
