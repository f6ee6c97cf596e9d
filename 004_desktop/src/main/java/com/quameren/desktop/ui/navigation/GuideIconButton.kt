/*
 * Draws the guide icon inside a tooltip button, with an attention effect driven by one phase
 * value. While attention is on, an infinite transition sweeps the phase from 0 to 1 every 2400 ms.
 * The phase is turned into a ring scale, a ring alpha and an icon scale, which the drawBehind and
 * graphicsLayer modifiers then use. With attention off, the phase stays at 0, so no ring is drawn
 * and the icon keeps its normal size.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

private val accentColor = Color(0xFFFB923C)

/**
 * The guide button. While there is a notification and the guide is not completed, an accent ring
 * pulses outward from behind the icon and the icon briefly scales up; a badge marks the notification.
 * A completed guide shows the icon at muted opacity.
 */
@Composable
internal fun GuideIconButton(
    onClick: () -> Unit,
    hasNotification: Boolean,
    completed: Boolean,
    modifier: Modifier = Modifier,
) {
    val iconTint = if (completed) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f) else accentColor
    // Attention needs both conditions, so the ring is only ever drawn while the tint is the accent
    // colour.
    val attention = hasNotification && !completed
    val ringPhase =
        if (attention) {
            // The transition exists only inside this branch, so when attention turns off its state
            // leaves composition and the next pulse starts again from phase 0.
            val transition = rememberInfiniteTransition(label = "guide-attention")
            transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 2400, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart,
                    ),
                label = "guide-attention-phase",
            ).value
        } else {
            0f
        }
    // The pulse plays during the first half of each cycle; the rest is idle.
    val ringProgress = (ringPhase / 0.5f).coerceAtMost(1f)
    // The ring grows from 1x to 1.5x the icon radius; from phase 0.5 onward the progress is capped
    // at 1, so the scale holds at 1.5.
    val ringScale = 1f + 0.5f * FastOutSlowInEasing.transform(ringProgress)
    // The ring fades linearly as it grows; for example, phase 0.25 gives progress 0.5 and alpha
    // 0.25.
    val ringAlpha = if (attention) (1f - ringProgress) * 0.5f else 0f
    // The sine peaks at progress 0.5 (phase 0.25), giving a 1.10 scale, and is back at 1 by the
    // end of the pulse.
    val breathScale =
        if (attention) 1f + 0.10f * sin(ringProgress * PI).toFloat() else 1f

    TooltipIconButton(
        onClick = onClick,
        tooltip = "Open guide",
        modifier = modifier,
    ) {
        BadgedBox(
            badge = {
                if (hasNotification) {
                    // The badge follows hasNotification alone, so a completed guide still shows it
                    // even though it never pulses.
                    Badge()
                }
            },
        ) {
            Icon(
                imageVector = Icons.Default.TaskAlt,
                contentDescription = "Guide",
                modifier =
                    Modifier
                        .size(24.dp)
                        .drawBehind {
                            // This skips drawing during the idle half of each cycle and whenever
                            // attention is off.
                            if (ringAlpha > 0f) {
                                drawCircle(
                                    color = iconTint.copy(alpha = ringAlpha),
                                    radius = (size.minDimension / 2f) * ringScale,
                                    style = Stroke(width = 1.5.dp.toPx()),
                                )
                            }
                        }.graphicsLayer {
                            // Because this layer comes after drawBehind, only the icon glyph
                            // breathes and the ring keeps its own scale.
                            scaleX = breathScale
                            scaleY = breathScale
                        },
                tint = iconTint,
            )
        }
    }
}
