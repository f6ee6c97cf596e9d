package com.quameren.desktop.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's accent: marks the selected tab. */
val AccentColor: Color = AppColors.accent
