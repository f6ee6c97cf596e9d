/*
 * Runs one import as a suspend call and reports the outcome only through shared Compose states. It
 * either creates a new project from the chosen plan or applies the stored preview, then writes the
 * result into selectedProject. Failures become an errorMessage. An AutomationPlanImportException
 * also stores the project id, so a later call takes the apply branch instead of creating the
 * project again. busy goes back to false on every exit.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation2.AutomationPlan
import com.quameren.desktop.automation2.PlanImporter
import com.quameren.desktop.automation2.AutomationPlanImportException
import com.quameren.desktop.automation2.AutomationPlanImportPreview
import com.quameren.desktop.automation2.AutomationPlanImportResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ImportPlanCoroutine(
    private val planImporter: PlanImporter,
    private val projectId: MutableState<String?>,
    private val plan: MutableState<AutomationPlan?>,
    private val newProjectName: MutableState<String>,
    private val destinationPath: MutableState<String>,
    private val importResult: MutableState<AutomationPlanImportPreview?>,
    private val selectedProject: MutableState<AutomationPlanImportResult?>,
    private val errorMessage: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Without a project id a new project is created; otherwise the previewed plan is applied.
            val selected = if (readProjectId(projectId) == null) {
                // Needs a non-null plan here; the name and destination are passed as read from
                // their states.
                planImporter.createProject(
                    plan = readPlan(plan)!!,
                    projectName = readNewProjectName(newProjectName),
                    destinationPath = readDestinationPath(destinationPath),
                )
            } else {
                planImporter.applyPlan(readImportResult(importResult)!!)
            }
            writeSelectedProject(selectedProject, selected)
        } catch (error: CancellationException) {
            // Rethrown so that cancellation keeps propagating; otherwise the general Exception
            // branch below would swallow it, since this is the JVM class that kotlinx coroutines
            // use.
            throw error
        } catch (error: AutomationPlanImportException) {
            projectId.value = error.project.id
            writeErrorMessage(errorMessage, error.message)
        } catch (error: Exception) {
            writeErrorMessage(errorMessage, error.message ?: "Import failed. Review the destination and retry.")
            // Only this general branch drops the preview; the AutomationPlanImportException branch
            // keeps it.
            importResult.value = null
        } finally {
            // Runs after success, failure or cancellation.
            busy.value = false
        }
    }
}
