/*
 * Duplicates one version of the picked worker under a new id and display name through
 * DuplicateWorkerUseCase, then reports the result in a snackbar. On success the message depends on
 * whether onDuplicated was supplied. With a callback, the message is queued first and then the new
 * id is handed on. Without one, the user is pointed to the Builder's Sources. A Failed result
 * shows its reason text as the message.
 */
package com.quameren.desktop.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import com.quameren.desktop.domain.workerplugin.DuplicateWorkerUseCase
import com.quameren.desktop.ui.screens.builder.addtocanvas.PickerWorker
import kotlinx.coroutines.CoroutineScope

/** Duplicates a worker version, reports the result and hands the new id to [onDuplicated] when given. */
internal class DuplicateWorkerLambda(
    private val duplicateWorkerUseCase: DuplicateWorkerUseCase,
    private val picker: PickerWorker,
    private val version: Int,
    private val newPluginId: String,
    private val newDisplayName: String,
    private val onDuplicated: ((String) -> Unit)?,
    private val snackbarScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The source id comes from picker, while the version, new id and name come from the
        // constructor.
        when (
            val result =
                duplicateWorkerUseCase.duplicate(
                    sourceId = picker.pluginId,
                    version = version,
                    newId = newPluginId,
                    newName = newDisplayName,
                )
        ) {
            is DuplicateWorkerUseCase.Result.Duplicated -> {
                // onDuplicated is a private val, so the null check smart-casts it and it can be
                // invoked directly in this branch.
                if (onDuplicated != null) {
                    snackbarScope.showMessage(
                        snackbarHostState,
                        "Duplicated as \u201c${result.newPluginId}\u201d \u2014 opening in the Builder\u2026",
                    )
                    // This passes the id reported in the result rather than the requested
                    // newPluginId.
                    onDuplicated.invoke(result.newPluginId)
                } else {
                    snackbarScope.showMessage(
                        snackbarHostState,
                        "Duplicated as \u201c${result.newPluginId}\u201d \u2014 find it under the Builder's Sources.",
                    )
                }
            }
            is DuplicateWorkerUseCase.Result.Failed ->
                snackbarScope.showMessage(snackbarHostState, result.reason)
        }
    }
}
