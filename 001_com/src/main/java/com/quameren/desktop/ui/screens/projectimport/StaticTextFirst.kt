/*
 * Holds a fixed string and renders it as plain Material Text.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class StaticTextFirst(private val text: String) {

    @Composable
    fun render() {
        Text(text)
    }
}
