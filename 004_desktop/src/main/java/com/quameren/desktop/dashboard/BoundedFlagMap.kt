/*
 * Caps a string-to-flag map at 256 entries, dropping the earliest-inserted first.
 */
package com.quameren.desktop.dashboard

internal class BoundedFlagMap : LinkedHashMap<String, Boolean>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean =
        size > 256
}
