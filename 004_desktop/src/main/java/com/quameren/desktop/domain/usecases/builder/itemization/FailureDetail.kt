package com.quameren.desktop.domain.usecases.builder.itemization

/** One reason a retry was refused, with the message shown to the user and a few of the items it concerns. */
data class FailureDetail(
    val reason: FailureReason,
    val message: String,
    val examples: List<String> = emptyList(),
)
