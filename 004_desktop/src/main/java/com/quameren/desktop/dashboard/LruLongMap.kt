package com.quameren.desktop.dashboard

/** Map that drops its oldest entry once it holds more than 256 entries. */
internal class LruLongMap : LinkedHashMap<String, Long>() {
    /**
     * The default constructor keeps insertion order, so reading an entry does not keep it from
     * eviction.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean =
        size > 256
}
