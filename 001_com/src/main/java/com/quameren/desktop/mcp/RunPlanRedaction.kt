/*
 * Presents SecretRedactor.redact as a String-to-String function for run plan text.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.assistant.SecretRedactor

private class RunPlanRedaction(
    private val receiver: SecretRedactor,
) : (String) -> String {
    override fun invoke(text: String): String = receiver.redact(text)
}
