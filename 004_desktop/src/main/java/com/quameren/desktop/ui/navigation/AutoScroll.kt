/*
 * Two effects share one remembered flag. The first recomputes the flag from each scroll position.
 * The second scrolls to the new maximum whenever content grows while the flag is true.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow

/**
 * Keeps [scrollState] pinned to the bottom while the user is within [thresholdPx] of it,
 * scrolling down whenever the content grows.
 */
@Composable
fun StickToBottom(scrollState: ScrollState, thresholdPx: Int = 4) {
    // Starts true, so content that appears before any scrolling is followed to the bottom.
    val isAtBottomState = remember { mutableStateOf(true) }
    LaunchedEffect(scrollState) {
        // With maxValue 500 and threshold 4, position 496 counts as at bottom and 495 does not.
        snapshotFlow { scrollState.value }.collect { v ->
            val atBottom = v >= scrollState.maxValue - thresholdPx
            isAtBottomState.setAtBottom(atBottom)
        }
    }
    LaunchedEffect(scrollState) {
        // Skips max of 0, which occurs when the content fits without scrolling.
        snapshotFlow { scrollState.maxValue }.collect { max ->
            if (isAtBottomState.isAtBottom() && max > 0) scrollState.scrollTo(max)
        }
    }
}

private fun MutableState<Boolean>.isAtBottom(): Boolean = value
private fun MutableState<Boolean>.setAtBottom(v: Boolean) { value = v }
