/*
 * Prepares picker worker lists by filtering on library section, counting workers per category,
 * filtering on category and search text, and sorting by a chosen order. Categories are compared
 * case-insensitively after trimming, and blank ones are folded into the default "General" name.
 * The default category is placed after all others, both in the counted groups and in category
 * sort, because false sorts before true.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import com.quameren.desktop.workerplugins.provenance.WorkerOrigin

object WorkerListHelper {

    private val defaultCategoryName get() = "General"

    fun normalizeCategory(category: String): String {
        val trimmed = category.trim()
        return trimmed.ifBlank { defaultCategoryName }
    }

    /**
     * Every origin maps to MY_WORKERS, so filterBySection keeps all workers for that tab and none
     * for any other tab.
     */
    fun sectionFor(origin: WorkerOrigin): LibraryTab = when (origin) {
        WorkerOrigin.CATALOG,
        WorkerOrigin.LOCAL,
        WorkerOrigin.IMPORTED -> LibraryTab.MY_WORKERS
    }

    fun filterBySection(workers: List<PickerWorker>, section: LibraryTab): List<PickerWorker> =
        workers.filter { sectionFor(it.origin) == section }

    /**
     * No workers gives an empty list; otherwise an "__all__" entry with the total comes first. For
     * example, categories "Tools", " tools" and "" give __all__ 3, Tools 2, General 1.
     */
    fun groupByCategory(workers: List<PickerWorker>): List<CategoryCount> {
        if (workers.isEmpty()) return emptyList()

        val normalized = LinkedHashMap<String, CategoryCount>()
        for (worker in workers) {
            val name = normalizeCategory(worker.category)
            val key = name.lowercase()
            // The key is lowercased, so spellings that differ only in case share one entry; copy
            // keeps the first-seen spelling and only raises the count.
            normalized[key] = normalized[key]?.copy(count = normalized[key]!!.count + 1)
                ?: CategoryCount(name, 1)
        }

        val groups = normalized.values.sortedWith(
            compareBy<CategoryCount>({ isDefaultGroup(it) }).thenBy { groupNameKey(it) },
        )
        // "__all__" is the entry that stands for every category
        return listOf(CategoryCount("__all__", workers.size)) + groups
    }

    /**
     * category is matched case-insensitively against the normalised category, so a name from
     * groupByCategory works here, and "__all__" turns the category filter off.
     */
    fun filterByCategoryAndQuery(
        workers: List<PickerWorker>,
        category: String,
        query: String,
    ): List<PickerWorker> = workers
        .filter { category == "__all__" || normalizeCategory(it.category).equals(category, ignoreCase = true) }
        .filter { matchesQuery(it, query) }

    fun sortWorkers(workers: List<PickerWorker>, order: SortOrder): List<PickerWorker> = when (order) {
        SortOrder.NAME -> workers.sortedWith(NameComparator())
        SortOrder.RECENTLY_UPDATED -> workers.sortedWith(RecentlyUpdatedComparator())
        // Default-category workers go last; the rest are ordered by lowercased category, with ties
        // broken by lowercased display name.
        SortOrder.CATEGORY -> workers.sortedWith(
            compareBy<PickerWorker>({ isDefaultCategoryWorker(it) })
                .thenBy { categoryKey(it) }
                .thenBy { nameKey(it) },
        )
    }

    private fun isDefaultGroup(category: CategoryCount): Boolean =
        category.category.equals(defaultCategoryName, ignoreCase = true)

    private fun groupNameKey(category: CategoryCount): String =
        category.category.lowercase()

    private fun isDefaultCategoryWorker(worker: PickerWorker): Boolean =
        normalizeCategory(worker.category).equals(defaultCategoryName, ignoreCase = true)

    private fun categoryKey(worker: PickerWorker): String =
        normalizeCategory(worker.category).lowercase()

    private fun nameKey(worker: PickerWorker): String =
        worker.displayName.lowercase()

    /**
     * A blank query matches every worker; otherwise a case-insensitive substring in the name,
     * description, plugin id or any tag counts as a match.
     */
    fun matchesQuery(worker: PickerWorker, query: String): Boolean {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return true
        if (worker.displayName.lowercase().contains(needle)) return true
        if (worker.description.lowercase().contains(needle)) return true
        if (worker.pluginId.lowercase().contains(needle)) return true
        if (worker.tags.any { tag -> tag.lowercase().contains(needle) }) return true
        return false
    }
}
