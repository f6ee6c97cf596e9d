/*
 * Tracks setup dialog visibility plus JDK and Gradle statuses, which start as Checking.
 */
package com.quameren.desktop.ui.screens.workerdesigner

data class BuildSetupState(
    val showDialog: Boolean = false,
    val jdkStatus: JdkStatus = JdkStatus.Checking,
    val gradleStatus: GradleStatus = GradleStatus.Checking,
)
