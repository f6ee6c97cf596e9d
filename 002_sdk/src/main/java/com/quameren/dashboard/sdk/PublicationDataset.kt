package com.quameren.dashboard.sdk

/**
 * One dataset with its columns and rows.
 *
 * [rows] may be handed over ready-made or computed on first read. A ready-made list's
 * count is checked against the 10,000-row limit at construction; computed rows are
 * checked when they are loaded. [idColumn] must name a TEXT or INTEGER column.
 */
public class PublicationDataset private constructor(
    public val id: String,
    public val title: String,
    public val description: String,
    public val idColumn: String,
    public val columns: List<PublicationColumn>,
    private val rowSource: () -> List<Map<String, Any?>>,
    eagerRowCount: Int?,
    public val route: ((Map<String, Any?>) -> DashboardRouteState)?,
) {
    /**
     * Rows keyed by column name, computed when first read and checked against the row limit.
     */
    public val rows: List<Map<String, Any?>> by lazy { rowSource().also { loadedRows ->
        requireRowCount(loadedRows.size)
    } }

    init {
        // The id 'index' is refused outright, whatever the pattern allows.
        require(PublicationRules.DATASET_ID.matches(id) && id != "index") {
            "Dataset id '$id' must be 1-64 lowercase letters, digits or dashes, start with a letter or digit, and not be 'index'"
        }
        require(title.isNotBlank() && title.length <= 120) {
            "Dataset '$id' needs a title of 1-120 characters"
        }
        require(description.length <= 1000) { "Dataset '$id' has a description over 1000 characters" }
        require(columns.size in 1..64) {
            "Dataset '$id' needs 1-64 columns"
        }
        // Names are compared exactly; for example columns a, b, a give 2 distinct names of 3 and
        // fail.
        require(columns.map { it.name }.distinct().size == columns.size) {
            "Dataset '$id' declares a column twice"
        }
        // Names are already distinct here, so at most one column can match idColumn.
        val keyColumn =
            requireNotNull(columns.firstOrNull { it.name == idColumn }) {
                "Dataset '$id' idColumn '$idColumn' is not one of its columns"
            }
        require(
            keyColumn.type == PublicationColumnType.TEXT ||
                keyColumn.type == PublicationColumnType.INTEGER,
        ) {
            "Dataset '$id' idColumn '$idColumn' must be a TEXT or INTEGER column"
        }
        // Only ready-made rows carry a count here. Computed rows pass null, so an oversized source
        // throws on the first read of rows instead. If that read throws, the lazy value is not
        // cached and the next read retries the source.
        eagerRowCount?.let(::requireRowCount)
    }

    /**
     * Dataset with ready-made [rows]; their count is checked against the row limit at once.
     */
    public constructor(
        id: String,
        title: String,
        description: String = "",
        idColumn: String,
        columns: List<PublicationColumn>,
        rows: List<Map<String, Any?>>,
        route: ((Map<String, Any?>) -> DashboardRouteState)? = null,
    ) : this(id, title, description, idColumn, columns, { rows }, rows.size, route)

    /**
     * Dataset whose [rows] are computed on first read, at most once, and checked
     * against the row limit then.
     */
    public constructor(
        id: String,
        title: String,
        description: String = "",
        idColumn: String,
        columns: List<PublicationColumn>,
        rows: () -> List<Map<String, Any?>>,
        route: ((Map<String, Any?>) -> DashboardRouteState)? = null,
    ) : this(id, title, description, idColumn, columns, rows, null, route)

    /**
     * The limit is inclusive: 10000 rows pass, 10001 throw.
     */
    private fun requireRowCount(count: Int) =
        require(count <= 10000) {
            "Dataset '$id' has $count rows; the limit is 10000. Aggregate or narrow it."
        }
}
