/*
 * Holds a notice's message and tone, plus an optional action label and callback that both default
 * to null.
 */
package com.quameren.desktop.ui.screens.builder.canvas

private data class CanvasNoticeUiModel(
    val message: String,
    val tone: NotificationLevel,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
)
