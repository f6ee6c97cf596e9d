package com.quameren.desktop.domain.logging

/** The level of a log entry: [LogSeverity], with its colour and label for the log viewer. */
typealias LogLevel = LogSeverity
