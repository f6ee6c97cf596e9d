/*
 * Renders a message string as plain Material 3 Text with no extra styling.
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun MessageTextContent(text: String) = Text(text)
