/*
 * Acts as a key-event callback for inline label editing, with both edit states shared with its
 * caller: Enter calls CanvasControls.commitEdit with the commit callback and those states, Escape
 * restores the original label and turns editing off, and other keys pass through.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Handles Enter (commits the edit) and Escape (restores the original label and
 * leaves editing) via shared canvas-control helpers.
 */
internal class EnterEscapeKeyHandler(
    private val label: String,
    private val onCommit: (String) -> Unit,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val editing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Returning true marks Enter and Escape as consumed; false leaves every other key to other
     * handlers.
     */
    override fun invoke(event: KeyEvent): Boolean {
        return when (event.key) {
            Key.Enter -> {
                CanvasControls.commitEdit(onCommit, textFieldValue, editing)
                true
            }

            Key.Escape -> {
                // A fresh TextFieldValue built from label discards the typed text and its
                // selection, placing the cursor at position 0.
                CanvasControls.setTextFieldValue(textFieldValue, TextFieldValue(label))
                CanvasControls.setEditing(editing, false)
                true
            }

            else -> false
        }
    }
}
