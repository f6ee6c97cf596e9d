package com.quameren.desktop.ui.screens.workflow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.agentcontrol.AgentControlCallbacks.ProjectCloseCallback
import com.quameren.desktop.agentcontrol.AgentProjectLifecycleConflictException
import com.quameren.desktop.domain.models.Project
import kotlinx.coroutines.async

internal class BuilderScreenActions : ViewModel() {
    private inner class ProjectCloser : ProjectCloseCallback {
        override suspend fun closeProject(project: Project): Result<Unit> =
            viewModelScope.async { closeProjectNow(project) }.await()

        /**
         * Runs in viewModelScope, not the caller's scope, so cancelling the caller only abandons
         * the await while the close still finishes.
         */
        override suspend fun closeProjectById(id: String): Result<Unit> =
            viewModelScope.async {
                val current = _state.value.project
                when {
                    current == null -> Result.failure(
                        AgentProjectLifecycleConflictException("No Ipek project is currently open.")
                    )
                    // Closing only on an id match keeps a request from closing a different project
                    // opened after it was issued.
                    current.id != id -> Result.failure(
                        AgentProjectLifecycleConflictException(
                            "The open project changed. Expected $id but found ${current.id}."
                        )
                    )
                    else -> {
                        clearOpenProject()
                        Result.success(Unit)
                    }
                }
            }.await()
    }

}
