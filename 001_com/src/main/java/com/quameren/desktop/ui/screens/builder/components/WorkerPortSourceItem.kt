/*
 * Pairs a title with an optional subtitle; being private, it is visible only in this file.
 */
package com.quameren.desktop.ui.screens.builder.components

private data class WorkerPortSourceItem(
    val title: String,
    val subtitle: String? = null,
)
