package com.quameren.desktop.assistant

/** The text redactor under the name the assistant and MCP code use. */
typealias SecretRedactor = com.quameren.desktop.redaction.Redactor
