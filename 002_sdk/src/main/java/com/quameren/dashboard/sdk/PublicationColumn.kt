package com.quameren.dashboard.sdk

/**
 * Declaration of one column. [thirdPartyText] can be marked only on TEXT columns.
 */
public data class PublicationColumn(
    val name: String,
    val type: PublicationColumnType,
    val description: String = "",
    /** Optional unit of 1-32 characters. */
    val unit: String? = null,
    /** Marks the column's values as third-party text; allowed only on TEXT columns. */
    val thirdPartyText: Boolean = false,
) {
    /**
     * Validation runs here, so an invalid column can never be constructed.
     */
    init {
        require(PublicationRules.DATASET_COLUMN.matches(name)) {
            "Dataset column '$name' must be lowercase snake_case: a letter, then letters, digits or underscores (max 64)"
        }
        require(description.length <= 500) {
            "Dataset column '$name' has a description over 500 characters"
        }
        // A unit of only spaces is rejected, not treated as none; null is the only way to give no
        // unit.
        require(unit == null || (unit.isNotBlank() && unit.length <= 32)) {
            "Dataset column '$name' needs a unit of 1-32 characters, or none"
        }
        // Only the flag is restricted: an unflagged column of any type passes.
        require(!(thirdPartyText && type != PublicationColumnType.TEXT)) {
            "Dataset column '$name' can mark thirdPartyText only on a TEXT column"
        }
    }
}
