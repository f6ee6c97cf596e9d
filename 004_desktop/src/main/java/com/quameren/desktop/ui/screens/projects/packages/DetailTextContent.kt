/*
 * Renders a detail string as plain Material 3 Text with default styling.
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun DetailTextContent(text: String) = Text(text)
