package com.quameren.desktop.domain.catalog

/**
 * The name the project package import and the catalog screens use for the installer of a
 * workflow's pinned worker versions (the `004` file of this name is a second copy kept out).
 */
typealias WorkflowDependencyInstaller = com.quameren.desktop.domain.marketplace.WorkerDependencyInstaller
