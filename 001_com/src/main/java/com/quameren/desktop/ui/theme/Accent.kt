package com.quameren.desktop.ui.theme

import androidx.compose.ui.graphics.Color

/** Tint of the guide's "Open Workflows" and "Open Dashboard" buttons (ThemeColors color34). */
fun accent(): Color = Color(0xFFB65F18)
