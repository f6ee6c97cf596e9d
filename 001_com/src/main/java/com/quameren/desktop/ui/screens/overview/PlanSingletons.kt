package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// State-free composable lambdas of the overview, each made once.
class PlanSingletons private constructor() {
    private val dismiss: @Composable RowScope.() -> Unit = { Text("Dismiss") }

    private val importItem: @Composable () -> Unit = { Text("Import automation plan…") }

    fun dismissLabel(): @Composable RowScope.() -> Unit = dismiss

    fun importItemLabel(): @Composable () -> Unit = importItem

    fun importIcon(): ImageVector = Icons.Default.ArrowDropDown

    companion object {
        val instance = PlanSingletons()
    }
}

/** A status line; with a [progress] it shows a determinate spinner, with null an indeterminate one. */
@Composable
internal fun statusText(text: String, progress: Float?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (progress != null) {
            CircularProgressIndicator(progress = { progress }, modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        }
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

internal fun readCopied(copied: State<Boolean>): Boolean = copied.value

internal fun readError(error: State<String?>): String? = error.value

internal fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

internal fun <T> readAvailability(check: State<T>): T = check.value
