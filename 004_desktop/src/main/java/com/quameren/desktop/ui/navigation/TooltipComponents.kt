/*
 * Wraps composables in a Material 3 tooltip that appears only after the pointer has rested on them
 * for a delay, and builds button variants on top of that wrapper. DelayedTooltip creates a
 * persistent TooltipState with the built-in input handling turned off, and the private hoverDelay
 * modifier drives that state from raw pointer events. On hover it launches a delayed show job, and
 * on exit it cancels the job and dismisses the tooltip. TooltipIconButton can also draw a status
 * dot, or a pulsing pill-shaped button with a label, and the other three wrappers pass their
 * arguments straight to the matching Material button.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun DelayedTooltip(
    tooltip: String?,
    modifier: Modifier = Modifier,
    positionProvider: PopupPositionProvider? = null,
    delayMillis: Long = 500L,
    tooltipContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // A null or blank tooltip skips all tooltip state and pointer handling, but the caller's
    // modifier still applies to the wrapping Box.
    if (tooltip.isNullOrBlank()) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) { content() }
        return
    }

    // Persistent means the tooltip does not dismiss itself on a timeout, so it stays up until
    // hoverDelay calls dismiss on exit.
    val tooltipState = rememberTooltipState(initialIsVisible = false, isPersistent = true)
    // The hover modifier goes on the TooltipBox itself, so the hover area is the anchor content
    // the caller passes in.
    val tooltipModifier = modifier.hoverDelay(tooltipState, delayMillis)
    val resolvedPosition = positionProvider
        ?: TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above)

    TooltipBox(
        positionProvider = resolvedPosition,
        tooltip = {
            if (tooltipContent != null) {
                tooltipContent()
            } else {
                // Without custom content, the text is shown in a PlainTooltip; tooltip cannot be
                // null here because a blank or null value returned earlier.
                PlainTooltip { Text(tooltip) }
            }
        },
        state = tooltipState,
        modifier = tooltipModifier,
        // Showing and hiding is driven by hoverDelay instead of the built-in handling.
        enableUserInput = false,
        content = content
    )
}

// Shows the tooltip once the pointer has stayed over the element for delayMillis and hides it on exit.
private fun Modifier.hoverDelay(tooltipState: TooltipState, delayMillis: Long): Modifier = pointerInput(tooltipState, delayMillis) {
    // Show jobs are launched as children of this scope, so they are cancelled when pointerInput
    // restarts on a key change or leaves composition.
    coroutineScope {
        var activeTooltipJob: Job? = null

        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees events before the children do, so hover is still tracked
                // even when child content consumes the events.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Every event type except Exit counts as hovering, including Enter, Move, Press
                // and Scroll.
                val hovered = event.type != PointerEventType.Exit

                if (hovered) {
                    // A new timer starts only when there is no job or the last one has finished,
                    // so moves during the wait do not reset it. For example, with entry at 0 ms
                    // and moves at 200 ms and 400 ms, the default delay shows the tooltip at 500
                    // ms.
                    if (activeTooltipJob?.isCompleted != false) {
                        activeTooltipJob = launch {
                            delay(delayMillis)
                            // The visibility check stops a later timer from calling show again
                            // while the tooltip is already up.
                            if (isActive && !tooltipState.isVisible) {
                                tooltipState.show(MutatePriority.UserInput)
                            }
                        }
                    }
                } else {
                    // Cancelling the pending timer means a quick pass over the element never shows
                    // the tooltip late, after the pointer has left.
                    activeTooltipJob?.cancel()
                    activeTooltipJob = null
                    tooltipState.dismiss()
                }
            }
        }
    }
}

@Composable
fun TooltipIconButton(
    onClick: () -> Unit,
    tooltip: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    showDot: Boolean = false,
    dotColor: Color? = null,
    pulseDot: Boolean = false,
    attentionLabel: String? = null,
    content: @Composable () -> Unit,
) {
    // The pulse runs from 0 to 1 and back over 1250 ms each way, but only when both showDot and
    // pulseDot are set; in every other case alpha stays at 1.
    val alpha = if (showDot && pulseDot) {
        val transition = rememberInfiniteTransition(label = "icon-dot-attention")
        val pulse by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(animation = tween(1250), repeatMode = RepeatMode.Reverse),
            label = "icon-dot-attention-phase"
        )
        pulse
    } else {
        1f
    }

    DelayedTooltip(tooltip = tooltip) {
        // A pulsing dot with a non-blank label replaces the icon button with a labelled pill
        // button; a pulse without a label falls through to the animated dot below.
        if (showDot && pulseDot && !attentionLabel.isNullOrBlank()) {
            // The 999.dp corner radius is larger than the button's height, which makes the shape a
            // full pill.
            Button(
                onClick = onClick,
                modifier = modifier.padding(end = 8.dp),
                enabled = enabled,
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = (dotColor ?: MaterialTheme.colorScheme.error).copy(alpha = 0.72f + (alpha * 0.28f)),
                    contentColor = Color.White,
                    disabledContainerColor = (dotColor ?: MaterialTheme.colorScheme.error).copy(alpha = 0.28f),
                    disabledContentColor = Color.White.copy(alpha = 0.62f)
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    content()
                    Text(attentionLabel, maxLines = 1)
                }
            }
        } else {
            // The caller's colors apply only on this path; the pill path above sets its own.
            IconButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors) {
                Box {
                    content()

                    if (showDot) {
                        val dotTint = dotColor ?: MaterialTheme.colorScheme.error
                        val density = LocalDensity.current
                        // 5 * alpha is never more than 5dp, so after the coercion below the inner
                        // dot is 6dp for every alpha.
                        val roundedShape = with(density) { (5 * alpha).dp }
                        // Ring size and border width scale with alpha: at alpha 1 the ring is 10dp
                        // with a 2dp border, and at alpha 0.5 it is 5dp with a 1dp border.
                        Box(
                            modifier = Modifier.align(Alignment.TopEnd).padding(end = 10.dp, top = 9.dp)
                                .size((10 * alpha).dp)
                                .background(dotTint.copy(alpha = 0.24f), CircleShape)
                                .border(width = (2 * alpha).dp, color = dotTint, shape = CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // Fill alpha is 0.45 plus 0.55 times the pulse, so it moves from 0.45
                            // to 1.0 in step with the ring.
                            Box(
                                modifier = Modifier
                                    .size(roundedShape.coerceIn(6.dp, 10.dp))
                                    .background(dotTint.copy(alpha = 0.45f + (0.55f * alpha)), CircleShape)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun TooltipButton(
    onClick: () -> Unit,
    tooltip: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) = DelayedTooltip(tooltip = tooltip) {
    // The modifier goes to the Button and not to the tooltip wrapper, and a blank tooltip leaves
    // the button without any tooltip.
    Button(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, content = content)
}

@Composable
fun TooltipTextButton(
    onClick: () -> Unit,
    tooltip: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    content: @Composable RowScope.() -> Unit,
) = DelayedTooltip(tooltip = tooltip) {
    // The default colors are text-button colors, but any ButtonColors passed in is forwarded
    // unchanged.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, content = content)
}

@Composable
fun TooltipOutlinedButton(
    onClick: () -> Unit,
    tooltip: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    content: @Composable RowScope.() -> Unit,
) = DelayedTooltip(tooltip = tooltip) {
    // The modifier, enabled flag, colors and content are all forwarded unchanged to OutlinedButton
    // inside the delayed tooltip.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, content = content)
}
