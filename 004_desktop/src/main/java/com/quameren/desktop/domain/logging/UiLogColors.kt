@file:JvmName("UiLogColors")

package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color

/** The entry's worker colour as base-16 text of Compose's packed bits, or null without one. */
@JvmName("workerColorHex")
fun workerColorHex(entry: UiLogEntry): String? = entry.workerColor?.value?.toString(16)

/** Reads back the text written by [workerColorHex]; text that is not 64-bit hex gives null. */
@JvmName("colorFromHex")
fun colorFromHex(hex: String): Color? = hex.toULongOrNull(16)?.let { Color(it) }
