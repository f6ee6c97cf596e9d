package com.quameren.desktop.workerplugins.loader

import java.io.Closeable
import java.net.URL
import java.net.URLClassLoader

/**
 * Child-first URLClassLoader for plugin jars. Classes under [PARENT_FIRST_PREFIXES] are looked up
 * in the parent first; each order falls back to the other when the class isn't found.
 */
class PluginClassLoader(
    jarUrl: URL,
    parent: ClassLoader,
) : URLClassLoader(
        NAME,
        arrayOf(jarUrl),
        parent,
    ), Closeable {
    override fun loadClass(
        name: String,
        resolve: Boolean,
    ): Class<*> =
        synchronized(getClassLoadingLock(name)) {
            var clazz = findLoadedClass(name)
            if (clazz == null) {
                clazz =
                    if (PARENT_FIRST_PREFIXES.any { name.startsWith(it) }) {
                        try {
                            parent.loadClass(name)
                        } catch (_: ClassNotFoundException) {
                            findClass(name)
                        }
                    } else {
                        // Everything else prefers the plugin jar, so a plugin's bundled libraries
                        // win over host copies.
                        try {
                            findClass(name)
                        } catch (_: ClassNotFoundException) {
                            parent.loadClass(name)
                        }
                    }
            }
            if (resolve) {
                resolveClass(clazz)
            }
            clazz
        }

    override fun close() {
        super.close()
    }

    companion object {
        const val NAME = "ipek-plugin"

        /** Package prefixes looked up in the host classloader before the plugin jar. */
        private val PARENT_FIRST_PREFIXES =
            listOf(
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
