/*
 * Returns a coroutine block that reports the fixed text "Checksum mismatch".
 */
package com.quameren.desktop.ui.navigation

import kotlinx.coroutines.CoroutineScope

internal fun checksumMismatchReporter(
    report: (String) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    report("Checksum mismatch")
}
