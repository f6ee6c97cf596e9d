/*
 * Loads a catalog project's listing through a repository that is looked up in the Koin scope on
 * each call.
 */
package com.quameren.desktop.di

import com.quameren.desktop.data.marketplace.CatalogProjectEntry
import com.quameren.desktop.data.marketplace.projects.CatalogProjectListing
import com.quameren.desktop.domain.projectpackage.CatalogProjectRepository
import org.koin.core.scope.Scope

internal class ResolveProjectListing(
    private val scope: Scope,
) {
    suspend fun resolveListing(entry: CatalogProjectEntry): CatalogProjectListing? {
        // getOrNull turns a missing repository binding into a null listing instead of an
        // exception.
        val repository = scope.getOrNull<CatalogProjectRepository>() ?: return null
        return repository.loadListing(entry)
    }
}
