package com.quameren.desktop.di

import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.domain.projectpackage.ChecklistReport
import com.quameren.desktop.domain.projectpackage.ImportConfig
import com.quameren.desktop.domain.projectpackage.ProjectPackageCopier

/** The name the project package module calls the marketplace adapter factories under. */
object MarketplaceAdapterFactory {
    fun createWorkerFileSource(client: CatalogCache): ImportConfig =
        com.quameren.desktop.di.createWorkerFileSource(client)

    fun createWorkerAvailability(client: CatalogCache): ChecklistReport =
        com.quameren.desktop.di.createWorkerAvailability(client)

    fun createProjectVersionPort(client: CatalogCache): ProjectPackageCopier =
        com.quameren.desktop.di.createProjectVersionPort(client)
}
