/*
 * Runs one AI review of the chosen destination and publishes the result, or a fixed message on
 * failure, through shared state, then clears busy.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.quameren.desktop.handoff.AiConnectionModel
import com.quameren.desktop.handoff.HandoffResult
import com.quameren.desktop.handoff.HandoffTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class ReviewDestinationAction(
    private val reviewer: AiConnectionModel,
    private val target: MutableState<HandoffTarget?>,
    private val input: MutableState<String?>,
    private val result: MutableState<HandoffResult?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>) {
    suspend fun runReview(scope: CoroutineScope) {
        try {
            // A null target or input throws here and ends as the failure message.
            result.value = reviewer.review(target.value!!, input.value!!)
            error.value = null
        } catch (exception: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of showing an error.
            throw exception
        } catch (_: Exception) {
            error.value = "Could not review this destination. Select another project."
        } finally {
            busy.value = false
        }
    }
}
