package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the shown project data message after a short delay.
internal suspend fun ProjectDataMessageDelayCoroutine(projectDataMessage: MutableState<String?>) {
    // 3500 ms is 3.5 s; cancellation during the delay skips the clear.
    delay(3500)
    projectDataMessage.value = null
}
