package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd

/**
 * A text field's state that follows an outside value: [syncText] replaces what the field holds
 * when the outside value changes, and leaves the user's own edits alone while it does not.
 */
class SyncedTextFieldState(initialText: String) {
    val textFieldState = TextFieldState(initialText)
    private var lastSynced = initialText

    fun syncText(text: String) {
        if (text == lastSynced) return
        lastSynced = text
        if (textFieldState.text.toString() != text) {
            textFieldState.setTextAndPlaceCursorAtEnd(text)
        }
    }
}
