package com.quameren.desktop.ui.common.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Names an element for UI automation and tests: the tag that finders look it up by. */
fun Modifier.automationTag(tag: String): Modifier = testTag(tag)
