/*
 * Holds a publish failure's message, an optional code and an optional retry callback.
 */
package com.quameren.desktop.ui.screens.dashboard

private data class PublishFailure(
    val message: String,
    val code: String? = null,
    val retry: (() -> Unit)? = null,
)
