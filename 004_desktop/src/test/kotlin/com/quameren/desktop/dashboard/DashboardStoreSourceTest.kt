package com.quameren.desktop.dashboard

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Source writes are checked against the content hash the writer last read. */
class DashboardStoreSourceTest {
    private val projectDir: File = Files.createTempDirectory("ipek-dashboard-source").toFile()

    @AfterTest
    fun cleanUp() {
        projectDir.deleteRecursively()
    }

    @Test
    fun `a source write with a stale hash is refused and the file keeps the newer content`() {
        val store = DashboardStore("project-1", projectDir, null, "sales")
        assertFalse(store.hasSource())
        val created = store.createAuthoredSource(DashboardStore.starterSource())
        assertTrue(File(projectDir, ".ipek/dashboards/sales/source/Dashboard.kt").isFile)
        assertFailsWith<IllegalArgumentException> { store.createAuthoredSource("class Other") }

        val updated = store.replaceSource("class Dashboard : DashboardView()", created.sourceFingerprint)
        assertFailsWith<IllegalArgumentException> { store.replaceSource("class Lost", created.sourceFingerprint) }
        assertEquals("class Dashboard : DashboardView()", store.sourceSnapshot().source)

        val renamed = store.updateDeclaration(store.declaration().copy(pages = listOf("overview", "orders")))
        assertEquals(updated.sourceFingerprint, renamed.sourceFingerprint)
        assertFalse(updated.sourceRevision == renamed.sourceRevision)
        assertFailsWith<IllegalArgumentException> {
            store.updateDeclaration(store.declaration().copy(pages = listOf("Overview!")))
        }
    }
}
