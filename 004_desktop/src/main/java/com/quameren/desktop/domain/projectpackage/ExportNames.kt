package com.quameren.desktop.domain.projectpackage

/** The export dialog's name for the project package exporter. */
typealias ProjectExporter = PackageExporter

/** The inventory's name for a possibly host-specific value offered for blanking. */
typealias EntryLoader = ReviewRow

/** The selection's name for the key of a value the user chose to blank. */
typealias BlankedRow = ReviewRowKey

/** The template download's name for the catalog project repository. */
typealias PackageDownloader = CatalogProjectRepository
