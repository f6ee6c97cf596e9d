/*
 * Returns a coroutine block that passes the given file to report when it runs.
 */
package com.quameren.desktop.ui.navigation

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal fun fileReadyReporter(
    report: (File) -> Unit,
    file: File,
): suspend CoroutineScope.() -> Unit = {
    report(file)
}
