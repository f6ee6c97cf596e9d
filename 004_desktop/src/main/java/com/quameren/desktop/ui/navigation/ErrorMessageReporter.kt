/*
 * Returns a coroutine block that reports the exception's message, or "Unknown error" when that
 * message is null.
 */
package com.quameren.desktop.ui.navigation

import kotlinx.coroutines.CoroutineScope

internal fun errorMessageReporter(
    report: (String) -> Unit,
    error: Exception,
): suspend CoroutineScope.() -> Unit = {
    report(error.message ?: "Unknown error")
}
