package com.quameren.desktop.domain.usecases.builder.itemization

/** Why an itemized run cannot be retried or resumed as planned. */
typealias FailureReason = ReexecutionReason
