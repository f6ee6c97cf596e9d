package com.quameren.desktop.workerplugins.loader

import java.io.Closeable
import java.io.IOException
import java.net.URL
import java.net.URLClassLoader

/**
 * URLClassLoader with parent-first delegation for framework classes (SLF4J,
 * kotlinx, Kotlin stdlib, JDK, the plugin SDK) and child-first for plugin classes.
 */
internal class PluginClassLoader(
    url: URL,
    parent: ClassLoader,
) : URLClassLoader(arrayOf(url), parent), Closeable {

    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        synchronized(getClassLoadingLock(name)) {
            // Already loaded?
            val existing = findLoadedClass(name)
            // Returning early keeps findClass from defining the same name twice, which raises
            // LinkageError.
            if (existing != null) {
                if (resolve) resolveClass(existing)
                return existing
            }

            // SDK, Kotlin and JDK types must come from the parent so host and plugin share one
            // Class object; a plugin's own copy would make casts to SDK interfaces fail.
            val cls = if (PARENT_FIRST_PREFIXES.any { name.startsWith(it) }) {
                try {
                    parent.loadClass(name)
                } catch (_: ClassNotFoundException) {
                    findClass(name)
                }
            } else {
                // Child-first for everything else, falling back to parent.
                try {
                    // A plugin's bundled library wins over the host's copy; a
                    // ClassNotFoundException from the parent reaches the caller.
                    findClass(name)
                } catch (_: ClassNotFoundException) {
                    parent.loadClass(name)
                }
            }
            if (resolve) resolveClass(cls)
            return cls
        }
    }

    @Throws(IOException::class)
    override fun close() {
        super<URLClassLoader>.close()
    }

    companion object {
        /**
         * Class name prefixes that are resolved from the parent classloader first.
         */
        private val PARENT_FIRST_PREFIXES = listOf(
            "com.quameren.workerplugin.sdk",
            "com.quameren.dashboard.sdk",
            "kotlin.",
            "kotlinx.coroutines",
            "kotlinx.html",
            "kotlinx.serialization",
            "org.slf4j",
            "java.",
            "javax.",
            "sun.",
            "jdk.",
        )
    }
}
