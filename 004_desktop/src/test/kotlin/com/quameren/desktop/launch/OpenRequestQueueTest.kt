package com.quameren.desktop.launch

import com.quameren.desktop.platform.FeatureFlags
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OpenRequestQueueTest {
    private val dir: File = Files.createTempDirectory("ipek-open").toFile()
    private val packageFile = File(dir, "Plan.IPEKPROJ").apply { writeText("{}") }

    @AfterTest
    fun tearDown() {
        FeatureFlags.isAnalyticsEnabled = true
        FeatureFlags.isUpdateAvailable = false
        while (OpenRequestQueue.dequeue() != null) Unit
        OpenRequestQueue.setOnChanged(null)
        dir.deleteRecursively()
    }

    @Test
    fun `forwarded paths, file URIs and template links are queued oldest first`() {
        FeatureFlags.isUpdateAvailable = true
        var changes = 0
        OpenRequestQueue.setOnChanged { changes++ }
        val args = arrayOf(packageFile.path, "notes.txt", "ipek://template/daily-report/", File(dir, "missing.ipekproj").path, dir.path)

        val openable = OpenRequestQueue.filterOpenable(args)
        openable.forEach(OpenRequestQueue::openFromArgument)
        OpenRequestQueue.openFromArgument(packageFile.toURI().toString())

        assertEquals(listOf(packageFile.path, "ipek://template/daily-report/"), openable)
        assertEquals(OpenRequest.PackageFile(packageFile.absoluteFile), OpenRequestQueue.dequeue())
        assertEquals(OpenRequest.Template("daily-report"), OpenRequestQueue.dequeue())
        assertEquals(OpenRequest.PackageFile(packageFile.absoluteFile), OpenRequestQueue.dequeue())
        assertNull(OpenRequestQueue.dequeue())
        assertEquals(3, changes)
    }

    @Test
    fun `template links need their flag and everything is dropped while project packages are off`() {
        assertNull(OpenRequestQueue.parseOpenTarget("ipek://template/daily-report"))
        OpenRequestQueue.enqueue(OpenRequest.Template("daily-report"))
        assertNull(OpenRequestQueue.dequeue())

        FeatureFlags.isAnalyticsEnabled = false
        assertEquals(emptyList(), OpenRequestQueue.filterOpenable(arrayOf(packageFile.path)))
        OpenRequestQueue.openFromArgument(packageFile.path)
        assertNull(OpenRequestQueue.dequeue())
    }
}
