/*
 * Holds a closed list of token values with a default taken from it. The private constructor means
 * the shown way to build one is single, so its checks run for each instance.
 */
package com.quameren.dashboard.sdk

/**
 * One explicitly closed rendered-field alternative.
 */
public class CollectionVariant private constructor(
    public val id: String,
    public val defaultValue: String,
    public val values: List<String>,
) {
    public companion object {
        public fun single(id: String, defaultValue: String, values: List<String>): CollectionVariant {
            CollectionRules.requireKey(id, "variant")
            require(values.size in 1..20) { "Variant '$id' needs 1-20 values" }
            // Every value must be distinct and must match TOKEN.
            require(values.distinct().size == values.size && values.all(CollectionRules.TOKEN::matches)) {
                "Variant '$id' values must be distinct bounded tokens"
            }
            require(defaultValue in values) { "Variant '$id' default must be one of its values" }
            return CollectionVariant(id, defaultValue, values)
        }
    }
}
