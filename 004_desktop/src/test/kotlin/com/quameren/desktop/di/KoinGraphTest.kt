package com.quameren.desktop.di

import java.nio.file.Files
import java.nio.file.Path
import com.quameren.desktop.database.ProjectDatabaseManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.instance.SingleInstanceFactory
import com.quameren.desktop.di.ProjectPackageModule.module as projectPackageModule

/** The Koin graph that `main` starts, built on a fresh user home with no display. */
class KoinGraphTest {

    @Test
    fun `every single of main's modules resolves on a fresh user home`() {
        // Under the module's target folder rather than a @TempDir: work the graph starts in the
        // background may still open the sample project's database while the folder is deleted.
        val home = Files.createDirectories(Path.of("target")).let { Files.createTempDirectory(it, "koin-home") }.toAbsolutePath()
        val keys = listOf("user.home", "user.dir", "ipek.appDataDir", "java.util.prefs.userRoot")
        val saved = keys.associateWith { System.getProperty(it) }
        System.setProperty("user.home", home.toString())
        // The sample project that the current-project single creates goes under the working folder.
        System.setProperty("user.dir", home.toString())
        System.setProperty("ipek.appDataDir", home.resolve(".ipek").toString())
        System.setProperty("java.util.prefs.userRoot", home.resolve(".java").toString())
        try {
            // The modules in the order main passes them.
            val koin = startKoin {
                modules(
                    appModule,
                    projectModule,
                    AppKoinModules.appModule,
                    workerModule,
                    getModule(),
                    dependencyModule,
                    projectPackageModule,
                )
            }.koin
            val singles = koin.instanceRegistry.instances.values
                .filterIsInstance<SingleInstanceFactory<*>>()
                .map { it.beanDefinition }
                .distinct()
            assertTrue(singles.size > 20, "only ${singles.size} singles are defined")
            val failures = singles.mapNotNull { definition ->
                runCatching { koin.get<Any>(definition.primaryType, definition.qualifier) }
                    .exceptionOrNull()
                    ?.let { "${definition.primaryType.qualifiedName}: ${rootCause(it)}" }
            }
            assertEquals(emptyList(), failures)
            // The app data folder is the temporary one.
            assertTrue(Files.isDirectory(home.resolve(".ipek")), "no app data folder under the temporary home")
        } finally {
            // As main's shutdown does, the project databases are closed before the graph stops.
            runCatching { GlobalContext.get().get<ProjectDatabaseManager>().closeAll() }
            stopKoin()
            home.toFile().deleteRecursively()
            saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        }
    }

    private fun rootCause(error: Throwable): String {
        var cause = error
        while (cause.cause != null && cause.cause !== cause) cause = cause.cause!!
        return "${cause::class.simpleName}: ${cause.message}"
    }
}
