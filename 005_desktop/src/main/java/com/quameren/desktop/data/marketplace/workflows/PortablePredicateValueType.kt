/*
 * Value types a contract field operand declares; constants serialize by name.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
enum class PortablePredicateValueType {
    TEXT,
    DECIMAL,
    BOOLEAN,
    DATE,
    DATE_TIME,
}
