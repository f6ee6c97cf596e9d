/*
 * Draws a guided-tour overlay over the app. It dims the whole screen, clears a pulsing hole over
 * the current step's target, rings the hole with a border and places a tooltip card with step
 * navigation beside it. Elements opt in through the spotlightTarget modifier, which writes their
 * root-relative bounds into the tour state found in a composition local; the overlay reads them
 * back as state.currentRect. The tooltip is measured after it is laid out, and its stored size
 * feeds back into the placement math, so the first frame is positioned with a zero size and the
 * next one corrects it. Pressing Escape and clicking anywhere on the dimmed layer both call
 * onSkip.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Children are stacked in Box order: the dimming canvas, then the border, then the tooltip, so the
 * tooltip's buttons sit above the canvas and get their clicks first. The hole is only drawn, so a
 * click inside it still lands on the full-screen canvas and skips the tour. onFinish falls back to
 * onSkip when the caller gives none.
 */
@Composable
fun SpotlightOverlay(
    state: SpotlightTourState,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSkip: () -> Unit,
    onFinish: () -> Unit = onSkip,
    tourTitle: String? = null,
    overlayColor: Color = Color.Black.copy(alpha = 0.75f),
    modifier: Modifier = Modifier
) {
    // These returns run before any remember call, so while the tour is inactive the focus
    // requester and the appeared flag leave the composition, and the fade-in replays from zero
    // when a tour starts again.
    if (!state.isActive) return
    val currentStep = state.currentStep ?: return
    val currentRect = state.currentRect

    val focusRequester = remember { FocusRequester() }

    // requestFocus throws if the requester is not yet attached to a focusable node, and
    // runCatching swallows that. Focus is what lets onPreviewKeyEvent below receive Escape.
    LaunchedEffect(state.isActive) {
        if (state.isActive) {
            runCatching { focusRequester.requestFocus() }
        }
    }

    // appeared starts false and only flips after the first composition, which gives
    // animateFloatAsState a 0 to 1 change to animate instead of starting at full opacity.
    var appeared by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { appeared = true }

    // Only the dimming color is faded: with the default 0.75 overlay alpha, the dim reaches 0.375
    // halfway through the 300 ms tween, while the border and tooltip show at full opacity at once.
    val alpha by animateFloatAsState(
        targetValue = if (state.isActive && appeared) 1f else 0f,
        animationSpec = tween(300)
    )

    val infiniteTransition = rememberInfiniteTransition()
    // One shared value drives both the cutout and the border so they pulse together. It swings
    // from 1.0 to 1.02 and back at 1000 ms each way; a 200 px wide hole grows to 204 px, 2 px per
    // side.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.02f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        )
    )

    // focusRequester has to come before focusable so that the request reaches this node. The key
    // handler acts only on KeyDown, so the matching KeyUp does not skip a second time; returning
    // true consumes Escape before any child sees it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .zIndex(1000f)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent {
                if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                    onSkip()
                    true
                } else false
            }
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        // Darkened overlay with spotlight cutout
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onSkip() }
        ) {
            // The caller's own alpha is multiplied by the fade, so a translucent overlayColor
            // keeps its ratio throughout the animation.
            drawRect(overlayColor.copy(alpha = overlayColor.alpha * alpha))
            // Without known target bounds the screen is dimmed with no hole and no border, and the
            // tooltip is centered.
            currentRect?.let { target ->
                drawCutout(
                    rect = target.inflate(currentStep.spotlightPadding),
                    shape = currentStep.spotlightShape,
                    scale = pulseScale
                )
            }
        }

        // Spotlight border highlight around the cutout
        currentRect?.let { target ->
            SpotlightBorder(
                rect = target.inflate(currentStep.spotlightPadding),
                shape = currentStep.spotlightShape,
                pulseScale = pulseScale
            )
        }

        // Tooltip card
        SpotlightTooltip(
            step = currentStep,
            targetBounds = currentRect,
            stepIndex = state.currentStepIndex,
            totalSteps = state.steps.size,
            hasNext = state.hasNext,
            hasPrevious = state.hasPrevious,
            onNext = onNext,
            onPrevious = onPrevious,
            onSkip = onSkip,
            onFinish = onFinish,
            tourTitle = tourTitle
        )
    }
}

/**
 * Draw a cutout hole in the overlay using BlendMode.Clear.
 */
private fun DrawScope.drawCutout(
    rect: Rect,
    shape: HighlightShape,
    scale: Float
) {
    // The Offscreen compositing on the calling canvas matters here: BlendMode.Clear then erases
    // pixels of that layer's buffer only, so the UI underneath shows through instead of an empty
    // cleared area.
    val expanded = scaleRect(rect, scale)

    val path = Path().apply {
        when (shape) {
            HighlightShape.RECTANGLE -> addRect(expanded)
            HighlightShape.ROUNDED_RECT -> {
                addRoundRect(RoundRect(expanded, CornerRadius(12f, 12f)))
            }
            HighlightShape.CIRCLE -> {
                // The radius is half the longer side, so a 100×40 rect gets a circle 100 wide that
                // runs past the rect's top and bottom, while its corners still fall outside the
                // circle.
                val radius = maxOf(expanded.width, expanded.height) / 2
                addOval(Rect(expanded.center, radius))
            }
        }
    }

    // With Clear the color is ignored; every pixel the path covers becomes fully transparent.
    drawPath(
        path = path,
        color = Color.Transparent,
        blendMode = BlendMode.Clear
    )
}

/**
 * Grows or shrinks the rect about its center by the same factor on both axes. Example: left 100,
 * right 300 at scale 1.02 gives width 204, dx 2, so the result runs from 98 to 302.
 */
private fun scaleRect(rect: Rect, scale: Float): Rect {
    val width = rect.width * scale
    val height = rect.height * scale
    val dx = (width - rect.width) / 2
    val dy = (height - rect.height) / 2
    return Rect(
        left = rect.left - dx,
        top = rect.top - dy,
        right = rect.right + dx,
        bottom = rect.bottom + dy
    )
}

/**
 * Border ring around the spotlight cutout, scaled by the pulse animation.
 */
@Composable
private fun SpotlightBorder(
    rect: Rect,
    shape: HighlightShape,
    pulseScale: Float
) {
    // The theme color is read here because MaterialTheme is composable and cannot be read inside
    // the Canvas draw lambda.
    val borderColor = MaterialTheme.colorScheme.primary

    // This canvas has no pointer handling, so clicks pass through to the dimming canvas below. The
    // 3 px stroke is centered on the same path as the cutout, so half of it lies inside the hole,
    // and the 12 px corner radius matches drawCutout.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val expanded = scaleRect(rect, pulseScale)
        when (shape) {
            HighlightShape.RECTANGLE -> {
                drawRect(
                    color = borderColor,
                    topLeft = Offset(expanded.left, expanded.top),
                    size = Size(expanded.width, expanded.height),
                    style = Stroke(width = 3f)
                )
            }
            HighlightShape.ROUNDED_RECT -> {
                drawRoundRect(
                    color = borderColor,
                    topLeft = Offset(expanded.left, expanded.top),
                    size = Size(expanded.width, expanded.height),
                    cornerRadius = CornerRadius(12f, 12f),
                    style = Stroke(width = 3f)
                )
            }
            HighlightShape.CIRCLE -> {
                drawCircle(
                    color = borderColor,
                    radius = maxOf(expanded.width, expanded.height) / 2,
                    center = expanded.center,
                    style = Stroke(width = 3f)
                )
            }
        }
    }
}

@Composable
private fun SpotlightTooltip(
    step: SpotlightStep,
    targetBounds: Rect?,
    stepIndex: Int,
    totalSteps: Int,
    hasNext: Boolean,
    hasPrevious: Boolean,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSkip: () -> Unit,
    onFinish: () -> Unit,
    tourTitle: String?
) {
    // Holds the size measured on the last layout. Writing it from onGloballyPositioned recomposes
    // this function, and computeTooltipOffset then runs again with the real size.
    var tooltipSize by remember { mutableStateOf(IntSize.Zero) }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // Constraints are in pixels, the same unit as the target bounds, so the offset math needs
        // no density conversion until Modifier.offset, which takes dp.
        val screenW = constraints.maxWidth
        val screenH = constraints.maxHeight
        val tooltipOffset = computeTooltipOffset(
            targetBounds = targetBounds,
            tooltipSize = tooltipSize,
            screenW = screenW.toFloat(),
            screenH = screenH.toFloat(),
            placement = step.tooltipPosition
        )

        // widthIn caps the width at 350 dp, and the content decides the height; both feed
        // tooltipSize for the next placement.
        Surface(
            modifier = Modifier
                .offset(
                    x = with(LocalDensity.current) { tooltipOffset.x.toDp() },
                    y = with(LocalDensity.current) { tooltipOffset.y.toDp() }
                )
                .widthIn(max = 350.dp)
                .onGloballyPositioned {
                    tooltipSize = it.size
                },
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 8.dp,
            shadowElevation = 8.dp
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                tourTitle?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }

                Text(
                    text = step.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(bottom = 6.dp)
                )

                Text(
                    text = step.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // stepIndex is zero-based, so index 0 of 5 steps reads "1 / 5".
                    Text(
                        text = "${stepIndex + 1} / $totalSteps",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onSkip) {
                            Text("Skip")
                        }
                        if (hasPrevious) {
                            OutlinedButton(onClick = onPrevious, modifier = Modifier.padding(start = 4.dp)) {
                                Text("Back")
                            }
                        }
                        // On the last step Next is replaced by Finish, which calls onFinish rather
                        // than advancing.
                        if (hasNext) {
                            Button(onClick = onNext, modifier = Modifier.padding(start = 4.dp)) {
                                Text("Next")
                            }
                        } else {
                            Button(onClick = onFinish, modifier = Modifier.padding(start = 4.dp)) {
                                Text("Finish")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reports this element's bounds in the root to the current tour under [key],
 * so the spotlight overlay can highlight it.
 */
@Composable
fun Modifier.spotlightTarget(key: String): Modifier {
    val tourState = TourLocals.LocalTourState.current
    DisposableEffect(tourState, key) {
        onDispose { tourState?.unregisterTarget(key) }
    }
    // This runs again whenever the element's position changes, which keeps the stored bounds
    // current. The overlay draws these root bounds unchanged, so they line up only while the
    // overlay's origin is the root's origin.
    return this.onGloballyPositioned { coords ->
        tourState?.registerTarget(key, coords.boundsInRoot())
    }
}

/**
 * Compute tooltip position relative to the target element.
 */
private fun computeTooltipOffset(
    targetBounds: Rect?,
    tooltipSize: IntSize,
    screenW: Float,
    screenH: Float,
    placement: TourPlacement
): Offset {
    // With no target the tooltip is centered. On the first frame the size is zero, so on a
    // 1000×800 screen the card's top-left corner sits at the center point (500, 400) until it has
    // been measured.
    if (targetBounds == null) {
        return Offset(
            x = (screenW - tooltipSize.width) / 2,
            y = (screenH - tooltipSize.height) / 2
        )
    }

    // gap is both the distance between target and tooltip and the smallest margin kept from the
    // screen edges, in pixels.
    val gap = 16f
    val tw = tooltipSize.width.toFloat()
    val th = tooltipSize.height.toFloat()

    // A requested side is used only if it fits; otherwise the automatic choice decides. Example:
    // TOP with target top at 50 and a 120 px tall tooltip needs 152 px, fails, and falls back.
    val resolved = when (placement) {
        TourPlacement.AUTO -> chooseTooltipPlacement(
            screenH = screenH,
            targetBounds = targetBounds,
            screenW = screenW,
            th = th,
            gap = gap,
            tw = tw
        )
        else -> if (
            fitsPlacement(
                screenH = screenH,
                targetBounds = targetBounds,
                screenW = screenW,
                th = th,
                gap = gap,
                tw = tw,
                placement = placement
            )
        ) placement else chooseTooltipPlacement(
            screenH = screenH,
            targetBounds = targetBounds,
            screenW = screenW,
            th = th,
            gap = gap,
            tw = tw
        )
    }

    // Each side centers the tooltip on the target along the other axis and then clamps both
    // coordinates. Example: BOTTOM with target center x 100 and tooltip width 300 gives x −50,
    // which is clamped to 16.
    val baseOffset = when (resolved) {
        TourPlacement.BOTTOM -> Offset(
            x = clampTooltipCoordinate(
                min = gap,
                value = targetBounds.center.x - tw / 2,
                size = tw,
                screen = screenW
            ),
            y = clampTooltipCoordinate(
                min = gap,
                value = targetBounds.bottom + gap,
                size = th,
                screen = screenH
            )
        )
        TourPlacement.TOP -> Offset(
            x = clampTooltipCoordinate(
                min = gap,
                value = targetBounds.center.x - tw / 2,
                size = tw,
                screen = screenW
            ),
            y = clampTooltipCoordinate(
                min = gap,
                value = targetBounds.top - th - gap,
                size = th,
                screen = screenH
            )
        )
        TourPlacement.RIGHT -> Offset(
            x = clampTooltipCoordinate(
                min = gap,
                value = targetBounds.right + gap,
                size = tw,
                screen = screenW
            ),
            y = clampTooltipCoordinate(
                min = gap,
                value = targetBounds.center.y - th / 2,
                size = th,
                screen = screenH
            )
        )
        TourPlacement.LEFT -> Offset(
            x = clampTooltipCoordinate(
                min = gap,
                value = targetBounds.left - tw - gap,
                size = tw,
                screen = screenW
            ),
            y = clampTooltipCoordinate(
                min = gap,
                value = targetBounds.center.y - th / 2,
                size = th,
                screen = screenH
            )
        )
        else -> Offset(
            x = (screenW - tw) / 2,
            y = (screenH - th) / 2
        )
    }

    return baseOffset
}

/**
 * Picks the first side with enough room for the tooltip; if none fits,
 * the side with the most free space.
 */
private fun chooseTooltipPlacement(
    screenH: Float,
    targetBounds: Rect,
    screenW: Float,
    th: Float,
    gap: Float,
    tw: Float
): TourPlacement {
    // Each space runs from a target edge to the matching screen edge. A side fits when it holds
    // the tooltip plus a gap on both sides; sides are tried in the order bottom, top, right, left.
    val spaceBottom = screenH - targetBounds.bottom
    val spaceTop = targetBounds.top
    val spaceRight = screenW - targetBounds.right
    val spaceLeft = targetBounds.left

    return when {
        // Example: screen height 800, target bottom 700, tooltip height 150 gives 100 < 182, so
        // bottom is rejected and top is checked next.
        spaceBottom >= th + gap * 2 -> TourPlacement.BOTTOM
        spaceTop >= th + gap * 2 -> TourPlacement.TOP
        spaceRight >= tw + gap * 2 -> TourPlacement.RIGHT
        spaceLeft >= tw + gap * 2 -> TourPlacement.LEFT
        else -> listOf(
            TourPlacement.BOTTOM to spaceBottom,
            TourPlacement.TOP to spaceTop,
            TourPlacement.RIGHT to spaceRight,
            TourPlacement.LEFT to spaceLeft
        ).maxByOrNull { it.second }?.first ?: TourPlacement.BOTTOM
    }
}

private fun fitsPlacement(
    screenH: Float,
    targetBounds: Rect,
    screenW: Float,
    th: Float,
    gap: Float,
    tw: Float,
    placement: TourPlacement
): Boolean = when (placement) {
    // These are the same fit tests chooseTooltipPlacement uses, so a requested side passes here
    // exactly when the automatic choice would accept that side too.
    TourPlacement.BOTTOM -> screenH - targetBounds.bottom >= th + gap * 2
    TourPlacement.TOP -> targetBounds.top >= th + gap * 2
    TourPlacement.RIGHT -> screenW - targetBounds.right >= tw + gap * 2
    TourPlacement.LEFT -> targetBounds.left >= tw + gap * 2
    // AUTO always counts as fitting, so this function never pushes AUTO into a fallback by itself.
    TourPlacement.AUTO -> true
}

/**
 * Keeps the tooltip at least [min] away from both screen edges; an unmeasured
 * tooltip (size 0) is only kept off the leading edge.
 */
private fun clampTooltipCoordinate(
    min: Float,
    value: Float,
    size: Float,
    screen: Float
): Float {
    // max is the last start position that still leaves min free at the far edge. Example: screen
    // 1000, size 300, min 16 gives max 684. A tooltip too large for that, where max ≤ min, is
    // pinned at min.
    val max = screen - size - min
    return when {
        size <= 0f -> value.coerceAtLeast(min)
        max <= min -> min
        else -> value.coerceIn(min, max)
    }
}
