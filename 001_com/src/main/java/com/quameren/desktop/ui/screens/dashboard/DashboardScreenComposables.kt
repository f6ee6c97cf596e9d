/*
 * Holds ready-made composable lambdas for the dashboard screen's icons and labels, so screens can
 * pass them into icon, title or button content slots. The icon lambdas draw a Material icon with
 * an accessibility description, and the text lambdas show a fixed label.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each property is a lambda built once when the object is first used, so every caller passes the
 * same instance instead of a new lambda at each call site.
 */
object DashboardScreenComposables {

    /**
     * The contentDescription is the text that accessibility services read out for the icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    val forwardIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "Forward"
        )
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Refresh dashboard"
        )
    }

    val settingsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Settings,
            contentDescription = "Dashboard parameters and permissions"
        )
    }

    val publishIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.CloudUpload,
            contentDescription = "Publish read-only dashboard"
        )
    }

    val dashboardNameText: @Composable () -> Unit = {
        Text("Dashboard name")
    }

    /**
     * The RowScope receiver fits slots whose content runs inside a Row, such as Material3 button
     * content; cancelDialogText and cancelText show the same label.
     */
    val cancelDialogText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val saveText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

}
