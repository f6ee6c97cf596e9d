/*
 * Renders a warning card inside a lazy list item saying the workflow changed outside the editor
 * while the user's draft was kept. It offers two outlined buttons that do nothing but call the
 * onPrimary and onSecondary callbacks given at construction. The class holds no state of its own,
 * so what each button does is decided entirely by the caller.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ConflictNoticeItem(
  private val onPrimary: () -> Unit,
  private val onSecondary: () -> Unit,
) {
  @Composable
  fun LazyItemScope.Item() {
    Surface(
      shape = RoundedCornerShape(8.dp),
      color = MaterialTheme.colorScheme.errorContainer,
    ) {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(12.dp)) {
        Text(
          "The workflow changed outside this editor. Your draft has not been overwritten.",
        )
        // Alignment.Top lines the buttons up at the top edge if their labels render at different
        // heights.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          OutlinedButton(onClick = onPrimary, content = ButtonStyles.FlowControlButtonLabels.primaryButtonContent())
          OutlinedButton(onClick = onSecondary, content = ButtonStyles.FlowControlButtonLabels.secondaryButtonContent())
        }
      }
    }
  }
}
