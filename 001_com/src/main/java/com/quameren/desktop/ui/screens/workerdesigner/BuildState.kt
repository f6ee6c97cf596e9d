/*
 * Models the build lifecycle: idle, in progress, succeeded with an optional notice, or failed.
 */
package com.quameren.desktop.ui.screens.workerdesigner

sealed class BuildState {
    data object Idle : BuildState()
    data object Building : BuildState()
    data class Success(
        val pluginName: String,
        val outdatedWorkflowsNotice: String? = null,
    ) : BuildState()
    /**
     * fullError defaults to message when no detail is supplied.
     */
    data class Error(val message: String, val fullError: String = message) : BuildState()
}
