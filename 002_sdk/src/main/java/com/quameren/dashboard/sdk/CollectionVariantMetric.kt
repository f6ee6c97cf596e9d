/*
 * Ties a metric to a selector variant, with one numeric field for each selector value. Creation
 * goes through number, which checks the mapping.
 */
package com.quameren.dashboard.sdk

/**
 * Maps every value of its selector variant to a numeric field.
 */
public class CollectionVariantMetric private constructor(
    public val id: String,
    public val selector: CollectionVariant,
    public val fieldByValue: Map<String, CollectionField.Numeric>,
) {
    public companion object {
        public fun number(
            id: String,
            selector: CollectionVariant,
            fieldByValue: Map<String, CollectionField.Numeric>,
        ): CollectionVariantMetric {
            CollectionRules.requireKey(id, "metric")
            // The key set must equal the value set exactly: with values [a, b], keys {a} or {a, b,
            // c} both fail.
            require(fieldByValue.keys == selector.values.toSet()) {
                "Metric '$id' must map every value of variant '${selector.id}' to a numeric field"
            }
            return CollectionVariantMetric(id, selector, fieldByValue)
        }
    }
}
