/*
 * A reason a re-drive may not proceed, with the keys of the items it concerns.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

data class RedriveBlocker(
    val reason: ReexecutionReason,
    val message: String,
    val itemKeys: List<String> = emptyList(),
)
