/*
 * Renders any option as text through toString, so a null option shows "null".
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun EnumPickerOption(option: Any?) { Text(option.toString()) }
