package com.quameren.desktop.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's accent, as used by the guide button: marks the selected tab. */
val AccentColor: Color = Color(0xFFFB923C)
