package com.quameren.desktop.domain.runtime

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.models.builder.WorkerType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WorkerTypeRegistryTest {
    private fun type(id: String) = WorkerType(
        id = id,
        displayName = "CSV creator",
        description = "Writes a CSV file",
        color = Color(0xFF336699),
        icon = Icons.Filled.Build,
        logTag = "csv",
    )

    @Test
    fun `a worker registered under a legacy id is found, refused twice and removed under either id`() {
        val registry = WorkerTypeRegistry()
        val legacy = type("com.quameren.builtin.csv-creator")
        registry.register(legacy)

        assertEquals(legacy, registry.find("run.ipek.csv-creator"))
        assertEquals(legacy, registry.find("com.quameren.builtin.csv-creator"))
        assertTrue(registry.contains("run.ipek.csv-creator"))
        assertFailsWith<IllegalArgumentException> { registry.register(type("run.ipek.csv-creator")) }

        assertTrue(registry.unregister("com.quameren.builtin.csv-creator"))
        assertFalse(registry.contains("run.ipek.csv-creator"))
        assertEquals(emptyList(), registry.list())
    }
}
