/*
 * Builds one full-width, padded line of text from a run state: a readable status label, plus the
 * detail when there is one.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.ControlRunState
import java.util.Locale

/** Renders the run status with its optional detail. */
class RunStatusText(
    private val status: ControlRunState
) {
    @Composable
    fun content() {
        // Locale.ROOT keeps lowercasing the same in every default locale. A constant named
        // IN_PROGRESS, for example, would become "in progress".
        val statusLabel = status.status.name.lowercase(Locale.ROOT).replace('_', ' ')
        // A null safeDetail gives an empty string, so the text ends right after the label and no
        // separator is left hanging.
        val detail = status.safeDetail?.let { " · $it" }.orEmpty()
        Text(
            text = "Run status: $statusLabel$detail",
            modifier = Modifier.fillMaxWidth().padding(12.dp)
        )
    }
}
