package com.quameren.desktop.domain.usecases.builder.itemization

// Lightweight control-flow exception: no message, no cause, no suppression, no stack trace.
internal class StopFanOutException : RuntimeException(null, null, false, false)
