/*
 * Keeps one text field state per composition and pushes each new value of the text parameter into
 * it.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

@Composable
fun rememberSyncedTextFieldState(text: String):
  SyncedTextFieldState {
  // Created only once, so later text values reach it only through the effect below.
  val state = remember { SyncedTextFieldState(text) }
  // Push external text changes into the remembered state.
  LaunchedEffect(text) { state.syncText(text) }
  return state
}
