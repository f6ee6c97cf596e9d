package com.quameren.desktop.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's accent: marks the selected tab. */
val AccentColor: Color = AppColors.accent

/** Highlight of the selected version in version labels: the app's accent (the palette holds no pink). */
val AccentPink: Color = AccentColor
