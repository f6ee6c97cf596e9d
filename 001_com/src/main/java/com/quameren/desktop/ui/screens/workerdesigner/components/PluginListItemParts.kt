package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.screens.workerdesigner.PluginStatus
import com.quameren.desktop.ui.theme.AppColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val pluginDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm", Locale.US).withZone(ZoneId.systemDefault())

/** Last-modified time of a worker source as shown in the plugin list, in the local time zone. */
internal fun formatDate(epochMillis: Long): String = pluginDateFormat.format(Instant.ofEpochMilli(epochMillis))

/** Dot in front of a plugin row, colored by how far the worker source has come. */
@Composable
internal fun PluginStatusIndicator(status: PluginStatus) {
    val color = when (status) {
        PluginStatus.DRAFT -> AppColors.statusIdleText
        PluginStatus.HAS_CODE -> AppColors.statusRunText
        PluginStatus.BUILT -> AppColors.statusWarnText
        PluginStatus.INSTALLED -> AppColors.statusOkText
    }
    Box(Modifier.size(8.dp).background(color, CircleShape))
}

/** Items of a plugin row's actions menu (open folder, delete). */
internal fun pluginMenuContent(
    onOpenFolder: () -> Unit,
    onDelete: () -> Unit,
    showMenu: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    WorkerBrowserSidebarPluginMenu(onOpenFolder, onDelete, showMenu).DropdownMenuItem(this)
}
