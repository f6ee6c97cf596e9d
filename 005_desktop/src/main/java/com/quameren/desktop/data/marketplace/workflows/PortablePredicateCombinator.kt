/*
 * Serializable enum with two choices, ALL and ANY, encoded by name.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
enum class PortablePredicateCombinator {
    ALL,
    ANY,
}
