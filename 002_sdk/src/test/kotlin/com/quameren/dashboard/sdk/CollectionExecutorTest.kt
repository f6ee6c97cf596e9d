package com.quameren.dashboard.sdk

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CollectionExecutorTest {
    private val columns = listOf(Column(0, "id"), Column(1, "name"), Column(2, "status"), Column(3, "amount"))
    private fun rows(vararg values: List<Any?>) = Rows(columns, values.map { Row(columns, it) })

    private val spec = CollectionSpec(
        id = "orders",
        rowId = CollectionField.text("id"),
        search = listOf(CollectionField.text("name")),
        filters = listOf(CollectionFilter.tokens("status", "status")),
        sorts = listOf(CollectionSort.number("amount", "amount"), CollectionSort.text("name", "name")),
        defaultSort = "amount",
        pageSize = 2,
    )

    private val data = rows(
        listOf("a1", "Apple", "open", 5.0),
        listOf("b2", "Banana", "closed", 9.0),
        listOf("c3", "Cherry", "open", 12.0),
        listOf("d4", "Apricot", "open", 1.0),
    )

    @Test
    fun `a filter and a sort select and order the rows, then a page is cut`() {
        val selection = CollectionExecutor.selection(spec, ViewState(filters = mapOf("status" to listOf("open"))))
        val result = CollectionExecutor.apply(spec, CollectionExecutor.rows(spec, data), selection)

        assertEquals(listOf("c3", "a1", "d4"), result.filtered.map { it.id })
        assertEquals(listOf("c3", "a1"), result.page.map { it.id })
        assertEquals(4, result.total)
        assertEquals(true, result.hasNext)
    }

    @Test
    fun `search, an explicit ascending text sort and a stale offset`() {
        val selection = CollectionExecutor.selection(
            spec,
            ViewState(search = "ap", sort = "name", direction = SortDirection.ASC, offset = 40),
        )
        val result = CollectionExecutor.apply(spec, CollectionExecutor.rows(spec, data), selection)

        assertEquals(listOf("a1", "d4"), result.filtered.map { it.id })
        assertEquals(0, result.offset)
    }

    @Test
    fun `duplicate row ids and truncated results are refused`() {
        assertFailsWith<IllegalArgumentException> {
            CollectionExecutor.rows(spec, rows(listOf("a1", "A", "open", 1.0), listOf("a1", "B", "open", 2.0)))
        }
        assertFailsWith<IllegalArgumentException> {
            CollectionExecutor.rows(spec, data.copy(truncated = true))
        }
    }
}
