package com.quameren.desktop.ui.screens.recordings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// State-free labels and icons of the plan screen's buttons and menu, shared by one instance.
class PlanLambdas private constructor() {
    @Composable
    fun recordLabel() = Text("Add recording")

    @Composable
    fun menuIcon() = Icon(Icons.Default.MoreVert, contentDescription = null)

    @Composable
    fun dismissLabel() = Text("Dismiss")

    @Composable
    fun exportLabel() = Text("Export project")

    @Composable
    fun addPackageLabel() = Text("Add a package")

    @Composable
    fun importPlanLabel() = Text("Import automation plan…")

    companion object {
        val instance = PlanLambdas()
    }
}
