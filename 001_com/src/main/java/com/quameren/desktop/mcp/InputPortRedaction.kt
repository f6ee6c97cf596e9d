/*
 * Adapts SecretRedactor.redact into a plain String-to-String function value for input port text.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.assistant.SecretRedactor

private class InputPortRedaction(
    private val receiver: SecretRedactor,
) : (String) -> String {
    override fun invoke(text: String): String = receiver.redact(text)
}
