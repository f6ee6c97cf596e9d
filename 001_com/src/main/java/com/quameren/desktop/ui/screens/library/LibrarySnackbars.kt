package com.quameren.desktop.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows [message] in its own coroutine, since showSnackbar suspends until the snackbar is
 * dismissed and the library jobs should not wait for the user.
 */
internal fun CoroutineScope.showMessage(snackbarHostState: SnackbarHostState, message: String) {
    launch { snackbarHostState.showSnackbar(message) }
}

internal fun showSnackbarMessage(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) =
    scope.showMessage(snackbarHostState, message)
