package com.quameren.desktop.data.services

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The build setup check runs the wrapper to provision Gradle and reports a missing wrapper. */
class GradleWrapperProviderTest {
    private val appData: File = Files.createTempDirectory("gradle-setup").toFile()
    private var previousAppData: String? = null

    @BeforeTest
    fun useScratchAppData() {
        previousAppData = System.setProperty("ipek.appDataDir", appData.absolutePath)
    }

    @AfterTest
    fun cleanUp() {
        previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        appData.deleteRecursively()
    }

    @Test
    fun `without an extracted wrapper the setup reports it missing, and with one it runs gradlew --version`() = runBlocking {
        val missing = GradleWrapperProvider.downloadDistribution {}
        val failure = assertIs<GradleProvisioningException>(missing.exceptionOrNull())
        assertEquals(GradleSetupFailure.UNKNOWN, failure.kind)
        assertTrue(failure.output.contains("missing"), failure.output)

        // A prior extraction: the Gradle stand-in as gradlew, beside the other wrapper files.
        val dir = GradleWrapperProvider.wrapperDir()
        File("../stubs/gradle/gradlew").copyTo(File(dir, "gradlew"))
        listOf("gradlew.bat", "gradle/wrapper/gradle-wrapper.jar", "gradle/wrapper/gradle-wrapper.properties")
            .forEach { File(dir, it).apply { parentFile.mkdirs(); writeText("") } }
        val progress = mutableListOf<Int>()
        val ready = GradleWrapperProvider.downloadDistribution { progress += it }
        assertTrue(ready.isSuccess, ready.exceptionOrNull()?.message)
        assertEquals(100, progress.last())
    }

    @Test
    fun `with -Dipek_gradleWrapper the stand-in's folder is the wrapper of every build path, and the setup runs it`() = runBlocking {
        val previous = System.setProperty("ipek.gradleWrapper", File("../stubs/gradle/gradlew").absolutePath)
        try {
            val dir = assertNotNull(GradleWrapperProvider.ensureExtracted())
            assertTrue(File(dir, "gradlew").canExecute() && File(dir, "gradle/wrapper").isDirectory, dir.path)
            val ready = GradleWrapperProvider.downloadDistribution {}
            assertTrue(ready.isSuccess, ready.exceptionOrNull()?.message)
        } finally {
            previous?.let { System.setProperty("ipek.gradleWrapper", it) } ?: System.clearProperty("ipek.gradleWrapper")
        }
    }
}
