/*
 * Runs one destination review as a suspending call: it reads the chosen plan and project id from
 * Compose state, asks the importer for a preview, and writes either the preview or an error
 * message back into the shared state holders.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation2.AutomationPlan
import com.quameren.desktop.automation2.AutomationPlanImportPreview
import com.quameren.desktop.automation2.PlanImporter
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Reviews the chosen plan against the selected destination project via [PlanImporter.previewPlan].
 * A failure shows an error message; the reviewing flag is always cleared afterwards.
 */
internal class CreateProjectLambda(
    private val planImporter: PlanImporter,
    private val planState: MutableState<AutomationPlan?>,
    private val projectIdState: MutableState<String?>,
    private val previewState: MutableState<AutomationPlanImportPreview?>,
    private val errorState: MutableState<String?>,
    private val reviewingState: MutableState<Boolean>,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // A null plan or project id makes !! throw, which the generic catch turns into the
            // same error message as a failed preview.
            val plan = readPlan(planState)!!
            val pid = readProjectId(projectIdState)!!
            val pack = planImporter.previewPlan(plan, pid)
            writeImportResult(previewState, pack)
            // Clearing the error after a successful preview removes any message left from an
            // earlier failed attempt.
            writeErrorMessage(errorState, null)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being shown as a
            // failed review; the finally block still runs first.
            throw e
        } catch (e: Exception) {
            writeErrorMessage(
                errorState,
                "Could not review this destination. Select another project.",
            )
        } finally {
            writeImporting(reviewingState, false)
        }
    }
}
