package com.quameren.desktop.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons of the buttons that copy a connect prompt for an AI client. */
object ConnectPrompts {
    fun claudeCodeIcon(): ImageVector = Icons.Default.Terminal

    fun codexIcon(): ImageVector = Icons.Default.Code
}
