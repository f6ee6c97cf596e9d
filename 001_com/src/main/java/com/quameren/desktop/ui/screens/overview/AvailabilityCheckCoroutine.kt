/*
 * Runs a suspend availability check for one project document link and, when the link is
 * unavailable, writes a message naming the link's kind into shared error state.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quameren.desktop.plan.ProjectDocumentLink
import kotlinx.coroutines.CancellationException

internal class AvailabilityCheckCoroutine(
    private val link: ProjectDocumentLink,
    private val check: State<suspend (ProjectDocumentLink) -> Boolean>,
    private val error: MutableState<String?>,
) {
    // A failed check counts as unavailable; cancellation is passed on.
    suspend fun checkAvailability() {
        val accessible = try {
            readAvailability(check)(link)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        // An available link leaves any existing error as it was.
        if (!accessible) {
            writeError(error, "This ${link.kind.name.lowercase()} is no longer available.")
        }
    }
}
