/*
 * Supplies the builder screen's navigation bar slots as composable lambdas held in one object, so
 * each lambda is built once and can be handed to a RowScope slot or a plain composable slot. The
 * leading slot shows the back button for the builder screen. The trailing slot groups the status
 * pill and theme toggle. The title, action and AI connection slots each wrap a single composable.
 * The back button and the AI connection pill are registered as spotlight targets under fixed
 * string keys.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.AiConnectionPillSlot
import com.quameren.desktop.ui.spotlight.spotlightTarget

private object BuilderNavigationComposables {
    val rowLeadingLambda: (@Composable RowScope.() -> Unit) =
        @Composable {
            // The spotlight key sits on the wrapping Box, not on the button. The highlighted
            // region is therefore the box, sized to its content and aligned to the row's start.
            Box(
                modifier = Modifier
                    .spotlightTarget("builder_back")
                    .wrapContentSize(Alignment.CenterStart),
            ) {
                TypeRevealerNavBackButton(
                    currentScreen = ScreenState.BUILDER,
                    className = "BuilderActivity",
                )
            }
        }

    val rowTrailingLambda: (@Composable RowScope.() -> Unit) =
        @Composable {
            // The pill and toggle are kept 8 dp apart, centered vertically, and pushed to the end
            // of whatever space the row gives them.
            Row(
                modifier = Modifier.wrapContentSize(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BuilderStatusPill()
                ThemeToggleButton()
            }
        }

    val rowTitleLambda: (@Composable RowScope.() -> Unit) =
        @Composable {
            Text(text = "Workflow Builder")
        }

    val rowActionLambda: (@Composable RowScope.() -> Unit) =
        @Composable {
            BuilderTopBarActions()
        }

    val columnContentLambda: (@Composable () -> Unit) =
        @Composable {
        }

    val aiConnectionLambda: (@Composable RowScope.() -> Unit) =
        @Composable {
            AiConnectionPillSlot(
                modifier = Modifier.spotlightTarget("builder_ai_connection"),
            )
        }
}
