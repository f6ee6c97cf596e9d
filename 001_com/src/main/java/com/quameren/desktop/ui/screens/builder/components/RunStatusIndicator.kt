package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.theme.AppColors

/** Status mark of the execution-logs tab: a spinner while running, else a dot in the status color. */
@Composable
internal fun runStatusIndicator(status: RunStatus?) {
    val color = when (status ?: return) {
        RunStatus.RUNNING -> return CircularProgressIndicator(modifier = Modifier.size(10.dp), strokeWidth = 1.5.dp)
        RunStatus.SUCCEEDED -> AppColors.statusOkText
        RunStatus.PARTIAL_SUCCESS -> AppColors.statusWarnText
        RunStatus.FAILED -> AppColors.statusCritText
        RunStatus.CANCELLED -> AppColors.statusIdleText
    }
    Box(Modifier.size(8.dp).background(color, CircleShape))
}
