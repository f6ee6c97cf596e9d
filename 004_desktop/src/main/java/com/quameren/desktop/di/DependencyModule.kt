package com.quameren.desktop.di

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.marketplace.MarketplaceApi
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.HttpCatalogFetcher
import com.quameren.desktop.data.marketplace.MarketplaceStore
import com.quameren.desktop.data.marketplace.MarketplaceStoreImpl
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.domain.catalog.PluginCatalogRepository
import com.quameren.desktop.domain.marketplace.CatalogStore
import com.quameren.desktop.domain.marketplace.PluginInstaller
import com.quameren.desktop.domain.marketplace.WorkerDependencyInstaller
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

    // The disabled check is a lambda that always returns false here. The cache directory is read once,
    // when this singleton is first created.
    single {
        CatalogCache(
            ReleaseConfig.baseUrl,
            SignatureVerifier(ReleaseConfig.publicKeys),
            AppPaths.getDirectory(),
            HttpCatalogFetcher(),
            disabledCheck = { false },
        )
    }

    single<PluginCatalogRepository>() {
        // Major component of the shell version
        val major = "3.4.0".substringBefore('.').toIntOrNull() ?: 0
        // The major is the text before the first dot, so "3.4.0" gives 3; a non-numeric prefix
        // falls back to 0.
        PluginCatalogRepository(
            catalogSource = get(),
            packageManager = get<WorkerPluginPackageManager>(),
            apiVersion = major,
            language = ReleaseConfig.version,
            2,
        )
    }

    // This installer, the repository and the dependency installer all get the same CatalogCache
    // singleton, so they share its cache.
    single<PluginInstaller> {
        PluginInstaller(
            repository = get(),
            packageManager = get(),
        )
    }

    // The library screen reads the catalog through this store.
    single { CatalogStore(get()) }

    single<WorkerDependencyInstaller> {
        WorkerDependencyInstaller(
            catalog = get(),
            packageManager = get(),
        )
    }
}
