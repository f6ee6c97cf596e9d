/*
 * Bundles the coroutine scope, the importer and the shared Compose states that chooseFile needs,
 * so a caller holding only this object can start a file choice.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation2.AutomationPlan
import com.quameren.desktop.automation2.PlanImporter
import kotlinx.coroutines.CoroutineScope

internal class ChooseFileReference(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val projectId: MutableState<String?>,
    private val planImporter: PlanImporter,
    private val plan: MutableState<AutomationPlan?>,
    private val newProjectName: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) {
    /**
     * As an operator, invoke lets an instance be called like a function, as reference(), and it
     * forwards every captured field to chooseFile by name, unchanged.
     */
    operator fun invoke() {
        chooseFile(
            scope = scope,
            busy = busy,
            projectId = projectId,
            planImporter = planImporter,
            plan = plan,
            newProjectName = newProjectName,
            errorMessage = errorMessage,
        )
    }
}
