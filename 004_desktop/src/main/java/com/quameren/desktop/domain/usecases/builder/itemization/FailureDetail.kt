package com.quameren.desktop.domain.usecases.builder.itemization

/** One reason a retry was refused, with the message shown to the user. */
data class FailureDetail(
    val reason: FailureReason,
    val message: String,
)
