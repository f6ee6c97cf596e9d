/*
 * Shows Finish for any non-null label and Got it! for null; the label text itself is not
 * displayed.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.TooltipActionLabel(label: String?) {
    Text(text = if (label != null) "Finish" else "Got it!")
}
