/*
 * Wraps SecretRedactor.redact as a String-to-String function for plan text.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.assistant.SecretRedactor

private class PlanRedaction(
    private val receiver: SecretRedactor,
) : (String) -> String {
    override fun invoke(text: String): String = receiver.redact(text)
}
