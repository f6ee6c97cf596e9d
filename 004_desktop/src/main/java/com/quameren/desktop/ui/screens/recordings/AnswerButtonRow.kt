/*
 * Shows a pending message with a dismiss button, or nothing when there is no message. A local
 * messageState takes precedence over the plan state's message. Dismissing clears both sources.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quameren.desktop.plan.PlanState
import com.quameren.desktop.plan.PlanViewModel

internal class AnswerButtonRow(private val planState: PlanState, private val messageState: MutableState<String?>, private val viewModel: PlanViewModel) {
    @Composable
    fun drawAnswerRow() {
        // A local message hides planState.message, and the row is skipped entirely when both are
        // null.
        val message = messageState.value ?: planState.message
        message?.let {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(it, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { clearAndContinue(messageState, viewModel) }) {
                    PlanLambdas.instance.dismissLabel()
                }
            }
        }
    }

    /**
     * Both steps are needed: clearing only the local value would let planState.message show
     * through, and dismissing only in the view model would leave the local message on screen.
     */
    private fun clearAndContinue(state: MutableState<String?>, viewModel: PlanViewModel) {
        state.value = null
        viewModel.dismissMessage()
    }
}
