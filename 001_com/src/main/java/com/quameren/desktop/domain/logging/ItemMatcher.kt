package com.quameren.desktop.domain.logging

/**
 * Decides whether a logger carrying [tags] belongs to the selected item
 * [groups]. A logger matches only if **every** occupied tag *category present
 * in [tags]* is satisfied by at least one selected group.
 *
 * The three categories are mutually exclusive as prefixes, so a tag set can
 * mix categories (and items) freely. This is a *category-wise* AND: selecting
 * `item:A` + `item-id:B` does NOT match `{item:A, item-id:C}` — the id
 * category has no group that covers `item-id:C`. Tags without a known prefix
 * form their own category. Empty [tags] always match.
 */
object ItemMatcher {
    /**
     * "item-id:" and "item-index:" do not start with "item:", so these checks cannot shadow one
     * another.
     */
    private fun prefixOf(tag: String): String = when {
        tag.startsWith("item-id:") -> "item-id:"
        tag.startsWith("item-index:") -> "item-index:"
        tag.startsWith("item:") -> "item:"
        else -> ""
    }

    fun matchesGroups(groups: Collection<String>, tags: Set<String>): Boolean {
        if (tags.isEmpty()) return true
        // Tags with no known prefix all share the "" key, so they form one category together.
        val byCategory = tags.groupBy { prefixOf(it) }
        // Exact string match. Example: groups {item:A}, tags {item:A, item-id:C}; the item-id
        // category has no match, so the result is false.
        return byCategory.all { (_, categoryTags) ->
            groups.any { it in categoryTags }
        }
    }
}
