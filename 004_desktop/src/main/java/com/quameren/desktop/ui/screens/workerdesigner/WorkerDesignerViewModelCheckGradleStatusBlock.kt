/*
 * Maps the worker toolchain status to a GradleStatus for the designer: a bundled toolchain reports
 * its installed Gradle version, a broken one reports its failure detail as an error, and otherwise
 * the wrapper distribution decides between a fixed version string and NotFound.
 */
package com.quameren.desktop.ui.screens.workerdesigner

internal suspend fun checkGradleStatusBlock(): GradleStatus =
    when (val bundled = com.quameren.desktop.data.services.WorkerToolchain.status()) {
        is com.quameren.desktop.data.services.WorkerToolchain.Status.Available ->
            GradleStatus.Installed(
                version = bundled.installed.gradleVersion,
            )
        is com.quameren.desktop.data.services.WorkerToolchain.Status.Broken ->
            GradleStatus.Error(bundled.failure.detail)
        com.quameren.desktop.data.services.WorkerToolchain.Status.NotBundled ->
            // Without a bundled toolchain, report the wrapper's Gradle version once its distribution is ready.
            if (com.quameren.desktop.data.services.GradleWrapperProvider.isDistributionReady()) {
                GradleStatus.Installed(version = "8.14.3")
            } else {
                GradleStatus.NotFound
            }
    }
