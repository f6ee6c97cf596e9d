/*
 * Returns a coroutine block that reports "HTTP " plus the connection's response code, such as
 * "HTTP 404"; reading responseCode can connect and may throw.
 */
package com.quameren.desktop.ui.navigation

import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope

internal fun responseCodeReporter(
    report: (String) -> Unit,
    connection: HttpURLConnection,
): suspend CoroutineScope.() -> Unit = {
    report("HTTP ${connection.responseCode}")
}
