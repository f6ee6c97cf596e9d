package com.quameren.desktop.domain.usecases.builder.itemization

/** One reason a retry was refused, with the message shown to the user and a few of the items it concerns. */
typealias FailureDetail = RedriveBlocker
