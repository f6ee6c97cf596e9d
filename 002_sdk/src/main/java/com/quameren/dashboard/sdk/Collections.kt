package com.quameren.dashboard.sdk

import kotlinx.html.HTMLTag

/** Copies the item's attributes onto this tag. */
public fun HTMLTag.item(item: CollectionItem) {
    // An existing attribute with the same name is overwritten.
    item.attributes.forEach { (name, value) -> attributes[name] = value }
}
