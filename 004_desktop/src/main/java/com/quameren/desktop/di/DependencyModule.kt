package com.quameren.desktop.di

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.marketplace.MarketplaceApi
import com.quameren.desktop.data.marketplace.MarketplaceClient
import com.quameren.desktop.data.marketplace.MarketplaceStore
import com.quameren.desktop.data.marketplace.MarketplaceStoreImpl
import com.quameren.desktop.domain.catalog.CatalogUseCase
import com.quameren.desktop.domain.catalog.PluginCatalogRepository
import com.quameren.desktop.domain.catalog.WorkflowDependencyInstaller
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import org.koin.dsl.module

/**
 * Koin module wiring the marketplace and plugin catalog services.
 */
val dependencyModule = module {

    single<MarketplaceApi>() {
        MarketplaceApi(publicKeys = ReleaseConfig.publicKeys)
    }

    single<MarketplaceStore> {
        MarketplaceStoreImpl()
    }

    // localTestMode is a lambda that always returns false here. The cache directory is read once,
    // when this singleton is first created.
    single {
        MarketplaceClient(
            baseUrl = ReleaseConfig.baseUrl,
            api = get(),
            cacheDir = AppPaths.getDirectory(),
            store = get(),
            localTestMode = { false },
        )
    }

    single<PluginCatalogRepository>() {
        // Major component of the shell version
        val major = "3.4.0".substringBefore('.').toIntOrNull() ?: 0
        // The major is the text before the first dot, so "3.4.0" gives 3; a non-numeric prefix
        // falls back to 0.
        PluginCatalogRepository(
            marketplaceClient = get(),
            packageManager = get<WorkerPluginPackageManager>(),
            shellMajorVersion = major,
            shellSemver = ReleaseConfig.version,
            2,
        )
    }

    // This use case, the repository and the installer all get the same MarketplaceClient
    // singleton, so they share its cache and store.
    single<CatalogUseCase> {
        CatalogUseCase(
            marketplaceClient = get(),
            packageManager = get(),
        )
    }

    single<WorkflowDependencyInstaller> {
        WorkflowDependencyInstaller(
            marketplaceClient = get(),
            packageManager = get(),
        )
    }
}
