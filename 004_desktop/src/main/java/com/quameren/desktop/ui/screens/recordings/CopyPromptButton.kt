package com.quameren.desktop.ui.screens.recordings

import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay

/** Copies [prompt] to the clipboard for the user's AI; the label reads "Copied" for two seconds. */
@Composable
internal fun copyPromptButton(prompt: String, onCopied: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val copied = remember { mutableStateOf(false) }
    if (copied.value) {
        LaunchedEffect(Unit) {
            delay(2_000)
            copied.value = false
        }
    }
    val label = remember(copied) { HandoffCopyLabel(copied) }
    OutlinedButton(
        onClick = {
            clipboard.setText(AnnotatedString(prompt))
            copied.value = true
            onCopied()
        },
    ) {
        with(label) { drawCopyLabel() }
    }
}
