/*
 * Shows a two-phase feedback dialog: first a form with a message field and an optional email
 * field, then a thank-you view once a message is sent. A remembered `sent` flag drives the title,
 * the body, the confirm button and whether a Cancel button exists. Sending hands the trimmed text
 * to onSubmit but does not close the dialog. The caller learns that the dialog should close only
 * through onClose and its reason string.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.TooltipComponents

/**
 * Feedback dialog. [onClose] receives why the dialog was closed ("dismissed",
 * "cancelled" or "submitted_done"); [onSubmit] receives the trimmed feedback
 * text and the trimmed, optional contact.
 */
@Composable
fun FeedbackDialog(
    onClose: (reason: String) -> Unit,
    onSubmit: (message: String, contact: String) -> Unit,
) {
    // These values survive recomposition through remember, so typed text and the sent phase
    // persist until the dialog leaves composition.
    var message by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }

    // Outside clicks or Escape report "dismissed" in either phase, so a user who sent feedback and
    // then clicked away yields "dismissed", not "submitted_done".
    AlertDialog(
        onDismissRequest = { onClose("dismissed") },
        title = { Text(if (sent) "Thanks for the feedback" else "Send feedback") },
        text = {
            if (sent) {
                Text(
                    "Thanks for sharing your feedback with Alex Morgan, founder of Lumeo.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Tell us what's working, what's broken, or what you'd like to see next. This goes straight to Alex Morgan, founder of Lumeo.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // SelectionContainer lets the user select and copy the address text.
                    SelectionContainer { Text("feedback@lumeo.example") }
                    // The field starts five lines tall and grows to twelve lines before it
                    // scrolls.
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Feedback") },
                        placeholder = { Text("What's on your mind?") },
                        maxLines = 12,
                        minLines = 5,
                    )
                    // The contact is only trimmed, never validated; leaving it empty passes an
                    // empty string to onSubmit.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email (optional)") },
                        placeholder = { Text("so we can reply") },
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            if (sent) {
                // This is the only path that reports "submitted_done".
                TooltipComponents.tooltipButton(onClick = { onClose("submitted_done") }, tooltip = "Close") { Text("Close") }
            } else {
                // Whitespace-only input such as "   " keeps the button disabled, and the click
                // handler checks again after trimming; "  hi  " is submitted as "hi".
                TooltipComponents.tooltipButton(
                    onClick = {
                        val trimmed = message.trim()
                        if (trimmed.isNotBlank()) {
                            onSubmit(trimmed, email.trim())
                            // The flag flips only after onSubmit returns, and that switches every
                            // slot of the dialog to the thank-you view.
                            sent = true
                        }
                    },
                    enabled = message.isNotBlank(),
                    tooltip = "Send this feedback to Alex Morgan, founder of Lumeo",
                ) { Text("Send") }
            }
        },
        dismissButton =
            if (!sent) {
                {
                    TooltipComponents.tooltipTextButton(
                        onClick = { onClose("cancelled") },
                        tooltip = "Close without sending",
                    ) { Text("Cancel") }
                }
            } else {
                // A null dismissButton removes the Cancel button, so Close is the only button left
                // after sending.
                null
            },
    )
}
