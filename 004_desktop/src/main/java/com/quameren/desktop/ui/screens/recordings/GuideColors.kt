package com.quameren.desktop.ui.screens.recordings

/** The start guide's colors, shared with the overview guide. */
typealias GuideColors = com.quameren.desktop.ui.screens.overview.GuideColors
