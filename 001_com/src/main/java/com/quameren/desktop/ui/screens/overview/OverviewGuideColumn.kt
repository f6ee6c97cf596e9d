/*
 * Builds two stepper bodies of the start guide, a plan step and an optional recording step,
 * separated by a 10 dp spacer inside the caller's ColumnScope. collapsedState is a MutableState
 * owned by the caller: ExpandableStep flips it through toggleExpanded, and the same flag decides
 * whether stepTitles appear between the two bodies. hasPlan picks the describe text and is passed
 * with selectedStep and the step callbacks into a ViewPlanButton. selectedStep also decides
 * whether the recording button is primary, and recordingCount adds a saved-recordings line.
 */
package com.quameren.desktop.ui.screens.overview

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
import com.quameren.desktop.ui.spotlight.spotlightTarget

/**
 * Renders the first stepper column of the start guide: describing the task for
 * the AI, with an expandable step list, plus the optional "Add recording"
 * alternative.
 */
internal class OverviewGuideColumn(
    private val hasPlan: Boolean,
    private val onPlanAction: () -> Unit,
    private val palette: GuideColors,
    private val selectedStep: Int,
    private val onStepAction: () -> Unit,
    private val collapsedState: MutableState<Boolean>,
    private val onOpenRecording: () -> Unit,
    private val recordingCount: Int,
) {

    @Composable
    fun ColumnScope.Content() {
        // A new ViewPlanButton is built from the current constructor values on each composition;
        // the toggle handed to ExpandableStep is a function reference kept with remember, so the
        // same object is reused across recompositions here.
        showStepperBody(
            showButton = { ViewPlanButton(hasPlan, onPlanAction, palette, selectedStep, onStepAction).renderViewPlan() },
            showDetails = {
                StepLabel("Describe what you want to automate")
                SectionTitle(
                    if (hasPlan) "Your plan is on this screen. Keep refining it with your AI."
                    else "Your AI writes the plan here and asks about anything unclear.",
                )
                ExpandableStep("describe", collapsedState.value, palette, remember { ::toggleExpanded })
            },
        )
        // stepTitles are listed only while collapsedState.value is true, the same value given to
        // ExpandableStep, so one flag drives both.
        if (collapsedState.value) {
            StepList(stepTitles)
        }
        Spacer(Modifier.height(10.dp))
        // The recording button is primary only when selectedStep is 2, and it carries both a test
        // tag and the spotlight key "plan_add_recording".
        showStepperBody(
            showButton = {
                StepperButton(
                    onOpenRecording,
                    "Open recording setup; recording starts only when you choose",
                    Icons.Default.FiberManualRecord,
                    palette.accent,
                    "Add recording",
                    Modifier.testTag("plan-start-recording").spotlightTarget("plan_add_recording"),
                    primary = selectedStep == 2,
                )
            },
            showDetails = {
                StepLabel(
                    "Or show it with a recording",
                    "Optional",
                )
                SectionTitle("Talk through the task on screen, as context for your AI.")
                if (recordingCount > 0) {
                    // Shown only for a positive count: 1 gives "1 recording saved", 3 gives "3
                    // recordings saved".
                    StepSubtitle(
                        if (recordingCount == 1) "1 recording saved"
                        else "$recordingCount recordings saved",
                        palette,
                    )
                }
            },
        )
    }

    /**
     * Writes the negated value into the shared MutableState, so composables reading
     * collapsedState.value, including the list check above, recompose.
     */
    private fun toggleExpanded() {
        collapsedState.value = !collapsedState.value
    }
}

/** The steps of describing the task, listed under "Show steps". */
private val stepTitles = listOf(
    "Copy the prompt and paste it into your AI",
    "Tell your AI what you want to automate",
    "Answer its questions; it writes the plan on this screen",
)
