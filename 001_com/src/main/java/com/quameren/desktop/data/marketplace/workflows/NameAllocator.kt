package com.quameren.desktop.data.marketplace.workflows

import java.util.Locale

/**
 * Resolves a name per key, remembering the name chosen for each key so later lookups of the
 * same key return it. A new key's name is picked by `chooseName`, given the requested name and
 * the lowercased set of names already allocated.
 */
class NameAllocator {
    private val cache = mutableMapOf<String, String>()

    fun resolve(key: String, name: String, chooseName: (String, Set<String>) -> String): String {
        // A known key returns its stored name, ignoring the newly requested one.
        cache[key]?.let { return it }
        // Lowercased, so chooseName can compare against taken names case-insensitively.
        val taken = cache.values.map { it.lowercase(Locale.ROOT) }.toSet()
        val name = chooseName(name, taken)
        cache[key] = name
        return name
    }
}
