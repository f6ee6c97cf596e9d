package com.quameren.dashboard.sdk

public data class Rows(
    public val columns: List<Column>,
    public val rows: List<Row>,
    public val truncated: Boolean = false,
) {
    public val rowCount: Int get() = rows.size
    public val isEmpty: Boolean get() = rows.isEmpty()

    /**
     * One shallow map per row, in column order. Blob values are defensively copied. Column names must
     * be unique because [Map] has unambiguous keys.
     */
    public fun records(): List<Map<String, Any?>> {
        val names = columns.map(Column::name)
        // distinct is case-sensitive, so "Id" and "id" pass here even though Row.value treats them
        // as ambiguous.
        require(names.distinct().size == names.size) {
            "Query columns must have unique names to become records; alias them in SQL"
        }
        return rows.map { row -> names.zip(row.values()).toMap() }
    }

    public companion object {
        /**
         * Has no columns and is not truncated.
         */
        public val EMPTY: Rows = Rows(columns = emptyList(), rows = emptyList())
    }
}
