package com.quameren.desktop.data.marketplace.workflows

/**
 * What a workflow export is for: a local template, a marketplace package or a workflow inside a
 * project package. It decides how pins, paths, versions and credentials are treated.
 */
enum class PackageMode {
    LOCAL_TEMPLATE,
    MARKETPLACE_PACKAGE,
    PROJECT_PACKAGE,
}
