/*
 * Lays out two guide cards in a column. The first covers planning with the AI: its header shows a
 * view-plan or connect action, and a toggle can show a prompt panel below the card. The second
 * card offers an optional recording and counts saved recordings. The expanded flag is a
 * MutableState passed in by the caller, so a toggle here changes the caller's state and recomposes
 * this column.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Plan step of the overview guide: describing the automation, then an optional recording.
class PlanGuideColumn(
    private val hasPlan: Boolean,
    private val onConnect: () -> Unit,
    private val aiConnection: AiConnection,
    private val step: Int,
    private val onViewPlan: () -> Unit,
    private val expanded: MutableState<Boolean>,
    private val onStartRecording: () -> Unit,
    private val savedCount: Int,
) {
    @Composable
    fun Content(scope: ColumnScope) = with(scope) {
        // Card with a header action slot and a body slot.
        GuideStepCard(
            { ViewPlanOrConnectContent(hasPlan, onConnect, aiConnection, step, onViewPlan).render() },
        ) {
            StepTitle("Describe what you want to automate")
            StepDescription(
                if (hasPlan) "Your plan is on this screen. Keep refining it with your AI."
                else "Your AI writes the plan here and asks about anything unclear.",
            )
            // remember keeps one toggle lambda across recompositions; it reads expanded.value when
            // clicked, so each click flips the current value, false to true and back.
            ExpandableDescribeContent(
                "describe",
                expanded.value,
                aiConnection,
                remember { { expanded.value = !expanded.value } },
            )
        }
        // The prompt panel sits below the first card, not inside it, and appears only while
        // expanded is true.
        if (expanded.value) {
            PlanPromptPanel(planPrompt())
        }
        Spacer(Modifier.height(10.dp))
        GuideStepCard(
            {
                // The record color comes from aiConnection, and this button becomes the coach
                // target only on step 2.
                IconActionButton(
                    onStartRecording,
                    "Open recording setup; recording starts only when you choose",
                    Icons.Default.FiberManualRecord,
                    aiConnection.recordColor(),
                    "Add recording",
                    Modifier.testTag("plan-start-recording"),
                    isCoachTarget = step == 2,
                )
            },
        ) {
            StepTitle("Or show it with a recording", "Optional")
            StepDescription("Talk through the task on screen, as context for your AI.")
            // Number of recordings saved so far.
            if (savedCount > 0) {
                // Pluralizes the count: 1 gives "1 recording saved", 3 gives "3 recordings saved";
                // at 0 no status line is shown.
                StatusLine(
                    if (savedCount == 1) "1 recording saved" else "$savedCount recordings saved",
                    aiConnection,
                )
            }
        }
    }
}
